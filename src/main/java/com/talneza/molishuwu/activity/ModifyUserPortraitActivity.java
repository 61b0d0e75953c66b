/*
 * Lets the user take or pick a new portrait, crop it to a 150×150 square PNG at filePath, preview
 * it as an oval and upload it. Tapping shotImg opens a chooser that starts the camera or the
 * gallery. onActivityResult passes either result to startCut and, once the crop returns, decodes
 * filePath into photoImg. Submit uploads the file on a worker thread, and
 * ModifyUserPortraitHandler reports the server state. filePath, cameraPath, the login type and the
 * session id are saved in onSaveInstanceState and restored in onCreate, so a recreated activity
 * still finds the files and the session when results come back.
 */
package com.talneza.molishuwu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.ToOvalBitmap;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.io.File;

import org.json.JSONObject;

public class ModifyUserPortraitActivity extends BaseActivity implements OnClickListener{
	//CAMERA:调用相机的请求码，GALLERY:调用相册的请求码,CUT:调用裁剪的请求码
	private final int CAMERA=1,GALLERY=2,CUT=3;
	
	private ImageView returnBtn,photoImg,shotImg;
	private Button submitButton;
	private Context context;
	//filePath:裁剪后头像的路径，cameraPath:相机拍照的路径
	private String filePath,cameraPath;
	private MethodUtil methodUtil = new MethodUtil();
	private ModifyUserPortraitHandler modifyUserPortraitHandler;
	private LoadingDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify_portrait);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		((TextView)findViewById(R.id.titleText)).setText(R.string.modifyPortrait);
		context = ModifyUserPortraitActivity.this;
		dialog = new LoadingDialog(context, false, null);
		modifyUserPortraitHandler = new ModifyUserPortraitHandler(Looper.myLooper());
		
		// On a fresh start new paths are built; on recreation the saved ones are reused, so
		// results from the camera or cropper match the files written.
		if(savedInstanceState == null){

		//获得路径填充到filepath变量
			//SD卡根目录+应用目录下的头像目录
			String uriDir = Environment.getExternalStorageDirectory()+getString(R.string.appDirectory)+"/portrait/regist/";
			//判断路径是否存在，不存在创建
			File fileDir = new File(uriDir);
			if(!fileDir.exists()){
				// Creates any missing parent directories as well.
				fileDir.mkdirs();
			}
			//最终路径
			filePath = uriDir+methodUtil.getUid()+".png";
			// replace swaps the ".png" suffix, so "/dir/ab.png" becomes "/dir/ab_camera.png".
			cameraPath = filePath.replace(".png", "_camera.png");
		}else{
			//内存不够时activity销毁，保存的信息
			filePath = savedInstanceState.getString("filePath");
			cameraPath = savedInstanceState.getString("cameraPath");
			// Puts back the login type and session id saved in onSaveInstanceState, so later
			// server calls run with the same login.
			ApplicationAttrs.getInstance().setLoginType(savedInstanceState.getInt("loginType"));
			ApplicationAttrs.getInstance().setSessionId(savedInstanceState.getString("SessionId"));
			
			//同步获取我的信息
			new Thread(new Runnable(){
				@Override
				public void run() {
					new UserService().getMyself(context);
					
				}
			}).start();
		}
		
		returnBtn = (ImageView)findViewById(R.id.returnBtn);
		submitButton = (Button)findViewById(R.id.submit);
		photoImg = (ImageView)findViewById(R.id.photoImg);
		shotImg = (ImageView)findViewById(R.id.shotImg);
		//填充头像
		new UserService().getPortrait(context,photoImg);
		
		photoImg.setOnClickListener(this);
		shotImg.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//内存不够activity销毁，保存图片路径信息
		outState.putString("filePath", filePath);
		outState.putString("cameraPath", cameraPath);
		// Saved with the paths so the restore branch in onCreate can rebuild the login state.
		outState.putInt("loginType", ApplicationAttrs.getInstance().getLoginType());
		outState.putString("SessionId", ApplicationAttrs.getInstance().getSessionId());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.returnBtn:
			finish();
			break;
		case R.id.shotImg:
			final AlertDialog alertDialog =  new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			Window window = alertDialog.getWindow(); 
			window.setContentView(R.layout.alert_dialog_photo);
			TextView cameraText = (TextView)window.findViewById(R.id.cameraText);
			cameraText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					Uri uri;
					if(Build.VERSION.SDK_INT>=24){
						uri = FileProvider.getUriForFile(context, "com.talneza.molishuwu.fileprovider", new File(cameraPath));
					}else{
						uri = Uri.fromFile(new File(cameraPath));
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// The camera writes the full image to cameraPath. The CAMERA branch rebuilds
					// the same URI from that field instead of reading the returned data.
					startActivityForResult(intent, CAMERA);
					
				}
			});
			TextView albumText = (TextView)window.findViewById(R.id.albumText);
			albumText.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_PICK,null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, GALLERY);
				}
			});
			break;
		case R.id.submit:
			// Submit needs the cropped file; if no crop has written filePath yet, the file is
			// missing and the same toast appears.
			if(filePath!=null && !filePath.equals("")){
				File file = new File(filePath);
				if(file.exists()){
					dialog.show();
					//提交修改的头像
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								MainFileService service = new MainFileService();
								// Uploads the file at filePath; the JSON reply's "state" decides
								// the handler branch.
								String result = service.post(context, "/data/appuser/imageSave", filePath,null);
								JSONObject json = new JSONObject(result);
								int state = json.getInt("state");
								//state=0修改成功,=1修改失败
								modifyUserPortraitHandler.sendEmptyMessage(state);
							} catch (Exception e) {
								e.printStackTrace();
								// 9999 falls into the handler's server-error branch.
								modifyUserPortraitHandler.sendEmptyMessage(9999);
							}
						}
					}).start();
					
				}else{
					Toast.makeText(context, R.string.modifyPortraitToastNone, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, R.string.modifyPortraitToastNone, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored at every stage, so a cancelled crop leaves the preview as
		// it was.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == CAMERA){
				Uri uri;
				if(Build.VERSION.SDK_INT>=24){
					uri = FileProvider.getUriForFile(context, "com.talneza.molishuwu.fileprovider", new File(cameraPath));
				}else{
					uri = Uri.fromFile(new File(cameraPath));
				}
				
				startCut(uri);
			}else if(requestCode == GALLERY){
				// A gallery result without data is ignored.
				if (data != null) {
					Uri uri = data.getData();
					startCut(uri);
				}
			}else if(requestCode == CUT){
				try {
					//裁剪结果已写入filePath，读取并显示
					//将filepath路径的图片转变为bitmap
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					//将bitmap转变为圆形的
					bitmap = new ToOvalBitmap().toOvalBitmap(bitmap);
					//设置图片
					photoImg.setBackgroundResource(R.drawable.default_avatar);
					// The 6-pixel padding insets the image so the default_avatar background shows
					// around the oval bitmap.
					photoImg.setPadding(6, 6, 6, 6);
					photoImg.setImageBitmap(bitmap);  
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//裁剪照片
	private void startCut(Uri uri){
		// Implicit intent for a crop activity on the device; the 1:1 aspect and 150×150 output
		// give a square portrait.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Gives the cropper read access to the content URI from FileProvider or the gallery.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		//设置裁剪框的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		//设置输出结果的宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		//设置输出大小是否能小于输入大小
		intent.putExtra("scale", true);
		//不需要将截图的bitmap回传到data中,生成一张图片所有这里用filepath来表示就行了
		intent.putExtra("return-data", false);
		//定义输出的文件格式
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		//表示将生成的图片存入路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		//调用剪切程序
		startActivityForResult(intent, CUT);
	}
	
	/**
	 * 更改头像，服务器返回值的处理
	 */
	private class ModifyUserPortraitHandler extends Handler{
		public ModifyUserPortraitHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// State 0 reloads the profile on a background thread, shows a toast and finishes; 1 is
			// a reported failure; anything else, 9999 included, is treated as a server error. The
			// dialog is dismissed in every case.
			if(msg.what == 0){
				new Thread(new Runnable(){
					@Override
					public void run() {
						new UserService().getMyself(context);
						
					}
				}).start();
				//更改成功
				Toast.makeText(context, R.string.modifyPortraitToastSuccess, Toast.LENGTH_SHORT).show();
				finish();
			}else if(msg.what == 1){
				//更改失败
				Toast.makeText(context, R.string.modifyPortraitToastFail, Toast.LENGTH_SHORT).show();
			}else{
				//服务器错误
				Toast.makeText(context, R.string.toastServer, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
}
