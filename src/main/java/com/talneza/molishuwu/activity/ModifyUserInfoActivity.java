/*
 * Lets the signed-in user edit nickname, sex, age, address and description and send them to the
 * server. onCreate reads the cached UserInfo from ApplicationAttrs and shows the current values.
 * The sex choice is kept in the sex field and changed by a picker dialog. Submitting shows a
 * loading dialog and posts the fields on a worker thread. The server's state code is then passed
 * to ModifyUserInfoHandler on the main looper, which dismisses the dialog and shows a toast; state
 * 0 also refreshes the cached profile and closes the screen.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户信息修改
 */
public class ModifyUserInfoActivity extends BaseActivity implements OnClickListener{
	private ImageView returnButton;
	private Button submitBtn;
	private EditText nickEdit,ageEdit,addressEdit,descriptionEdit;
	private RelativeLayout sexLayout;
	private TextView sexSelectText;
	/**
	 * Sex code sent to the server: "0" male, "1" female, "2" secret as set by the picker. It
	 * starts as whatever the cached profile holds, which may be null.
	 */
	private String sex;
	private Context context;
	private ModifyUserInfoHandler modifyUserInfoHandler;
	private LoadingDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify_userinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		((TextView)findViewById(R.id.titleText)).setText(R.string.modifyInfo);
		context = ModifyUserInfoActivity.this;
		dialog = new LoadingDialog(context, false, null);
		// Bound to the looper of the thread running onCreate, so handleMessage can touch views
		// even though the messages come from the worker thread.
		modifyUserInfoHandler = new ModifyUserInfoHandler(Looper.myLooper());
		nickEdit = (EditText)findViewById(R.id.nickEdit);
		sexLayout = (RelativeLayout)findViewById(R.id.sexLayout);
		sexSelectText = (TextView)findViewById(R.id.sexSelectText);
		ageEdit = (EditText)findViewById(R.id.ageEdit);
		addressEdit = (EditText)findViewById(R.id.addressEdit);
		descriptionEdit = (EditText)findViewById(R.id.descriptionEdit);
		
		//给用户信息填充
		UserInfo info = ApplicationAttrs.getInstance().getUserInfo();
		
		String nick = info.getNickname();
		if(nick!=null && !nick.equals("")){
			// Current values go in as hints, not text, so a field the user leaves untouched is
			// submitted as an empty string rather than the old value.
			nickEdit.setHint(nick);
		}
		
		sex = info.getSex();
		if(sex!=null && !sex.equals("")){
			// Any non-empty code other than "0" or "1" shows the secret label; a null or empty
			// code leaves the layout's default text in place.
			if(sex.equals("0")){
				sexSelectText.setText(getResources().getString(R.string.modifyInfoSexDialogMale));
			}else if(sex.equals("1")){
				sexSelectText.setText(getResources().getString(R.string.modifyInfoSexDialogFemale));
			}else{
				sexSelectText.setText(getResources().getString(R.string.modifyInfoSexDialogSecret));
			}
		}
		
		// Concatenation turns the age into text, so an age of 25 becomes the hint "25".
		String age = info.getAge()+"";
		if(age!=null && !age.equals("")){
			ageEdit.setHint(age);
		}
		
		String address = info.getAddress();
		if(address!=null && !address.equals("")){
			addressEdit.setHint(address);
		}
		
		String description = info.getDescription();
		if( description!=null && !description.equals("")){
			// Unlike the other fields, the description is filled in as real text, so leaving it
			// untouched sends the existing description again.
			descriptionEdit.setText(description);
		}
		
		
		returnButton = (ImageView)findViewById(R.id.returnBtn);
		submitBtn = (Button)findViewById(R.id.submitBtn);
		//添加事件监听
		returnButton.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.returnBtn:
			finish();
			break;
		case R.id.submitBtn:
			dialog.show();
			//需要提交数据，开启线程提交，并接受服务器返回值判断是否提交成功
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						MainService service = new MainService();
						Map<String,Object> requestMap = new HashMap<String, Object>();
						requestMap.put("nickname", nickEdit.getText().toString());
						requestMap.put("sex", sex);
						requestMap.put("age", ageEdit.getText().toString());
						requestMap.put("address", addressEdit.getText().toString());
						requestMap.put("description", descriptionEdit.getText().toString());
						// The reply must be JSON with an int "state"; a malformed body or a
						// missing key throws and is reported as 9999.
						String result = service.post(context, "/data/appuser/save", requestMap);
						JSONObject json = new JSONObject(result);
						int state = json.getInt("state");
						if(state == 0){
							//有用户信息更改，重新获取我的信息
							new UserService().getMyself(context);
						}
						modifyUserInfoHandler.sendEmptyMessage(state);
					}catch(Exception e){
						e.printStackTrace();
						// 9999 matches neither 0 nor 1, so the handler falls through to the
						// generic failure toast.
						modifyUserInfoHandler.sendEmptyMessage(9999);
					}
				}
			}).start();
			break;
		case R.id.sexLayout:
			//性别选择
			final AlertDialog alertDialog =  new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			Window window = alertDialog.getWindow(); 
			window.setContentView(R.layout.alert_dialog_sex);
			TextView male = (TextView)window.findViewById(R.id.male);
			male.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					sexSelectText.setTextColor(Color.BLACK);
					sexSelectText.setText(getResources().getString(R.string.modifyInfoSexDialogMale));
					sex = "0";
				}
			});
			TextView female = (TextView)window.findViewById(R.id.female);
			female.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					sexSelectText.setTextColor(Color.BLACK);
					sexSelectText.setText(getResources().getString(R.string.modifyInfoSexDialogFemale));
					sex = "1";
				}
			});
			TextView secret = (TextView)window.findViewById(R.id.secret);
			secret.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					sexSelectText.setTextColor(Color.BLACK);
					sexSelectText.setText(getResources().getString(R.string.modifyInfoSexDialogSecret));
					sex = "2";
				}
			});
			break;
		default:
			break;
		}
	}
	
	private class ModifyUserInfoHandler extends Handler{
		public ModifyUserInfoHandler(Looper lopper){
			super(lopper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what carries the server state. 0 closes the screen, 1 (nickname taken) keeps the
			// form open for another try, and anything else, 9999 included, shows a generic
			// failure.
			if(msg.what == 0){
				//修改信息成功
				dialog.dismiss();
				Toast.makeText(context, R.string.modifyInfoSuccess, Toast.LENGTH_SHORT).show();
				//返回个人信息界面
				finish();
			}else if(msg.what == 1){
				//昵称被使用
				dialog.dismiss();
				Toast.makeText(context, R.string.modifyInfoNickUsed, Toast.LENGTH_SHORT).show();
			}else{
				dialog.dismiss();
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
