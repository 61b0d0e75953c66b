/*
 * Creates a learning group or, when the intent carries a "group" JSON extra, edits that group with
 * its name, description and picture filled in. A picture comes from the camera or the gallery,
 * goes through the system crop activity as a 150x150 PNG written to filePath, and is shown in oval
 * form. On submit a worker thread posts the form, using the file upload service only when the
 * cropped file exists. The server's "state" becomes the handler message code, and 0 shows a toast
 * and closes the screen. The file paths and the login session are saved in onSaveInstanceState and
 * restored when the activity is recreated.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Group;
import com.talneza.molishuwu.server.MainFileNewService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.ToOvalBitmap;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GroupAddActivity extends BaseActivityFragment {

    private Context context;
    private LoadingDialog dialog;

    private ImageView photoImg;

    private Group group;

    private MyHandler handler;

    /**
     * Where the crop activity writes the cropped PNG; it is also the file uploaded on submit if it
     * exists.
     */
    private String filePath;
    /**
     * Where the camera writes the full-size photo before it is cropped.
     */
    private String cameraPath;

    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
     */
    private final int CAMERA = 1;
    private final int GALLERY = 2;
    private final int CUT = 3;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_group_add);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        context = this;
        handler = new MyHandler(Looper.myLooper());
        dialog = new LoadingDialog(context, false, null);
        imageOptions = new ImageOptions().createRoundAvatarNoneOptions();
        imageLoader = ImageLoader.getInstance();
        // The loader is a shared singleton, so it is configured only if no screen has done so yet.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        // A present "group" extra switches the whole screen to edit mode: prefilled fields, edit
        // title, edit endpoint and edit toast.
        if (getIntent().getStringExtra("group") != null) {
            group = new JsonToModel().analyze(getIntent().getStringExtra("group"), Group.class);
        }

        // The paths are built only on a fresh start; after recreation they come from the bundle,
        // so a camera or crop result still finds the same files.
        if (savedInstanceState == null) {
            String uriDir = new StringBuilder().append(Environment.getExternalStorageDirectory())
                    .append(getString(R.string.appDirectory)).append("/group/create/").toString();

            // 创建目录，准备存放图片文件
            File fileDir = new File(uriDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            // The name comes from MethodUtil().getUid(), e.g. ".../group/create/X.png".
            filePath = new StringBuilder().append(uriDir)
                    .append(new MethodUtil().getUid()).append(".png").toString();
            // Derived from filePath, so "X.png" becomes "X_camera.png" and the raw photo and the
            // cropped result never share a file.
            cameraPath = filePath.replace(".png", "_camera.png");
        } else {
            filePath = savedInstanceState.getString("filePath");
            cameraPath = savedInstanceState.getString("cameraPath");

            // Puts the saved login type and session id back into ApplicationAttrs before fetching
            // the user's own profile on a background thread; the result is not used here.
            ApplicationAttrs.getInstance().setLoginType(savedInstanceState.getInt("loginType"));
            ApplicationAttrs.getInstance().setSessionId(savedInstanceState.getString("SessionId"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 自动登录，获取个人信息
                    new UserService().getMyself(context);
                }
            }).start();
        }

        findViewById(R.id.returnBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.titleText);

        photoImg = (ImageView) findViewById(R.id.photoImg);
        findViewById(R.id.photoText).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.alert_dialog_photo);

                TextView cameraText = (TextView) window.findViewById(R.id.cameraText);
                cameraText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();

                        // 判断版本信息
                        Uri cameraUri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            cameraUri = FileProvider.getUriForFile(context, "com.talneza.molishuwu.fileprovider",
                                    new File(cameraPath));
                        } else {
                            cameraUri = Uri.fromFile(new File(cameraPath));
                        }

                        // 调用系统相机
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // With EXTRA_OUTPUT the camera writes the full image to cameraPath instead
                        // of returning a thumbnail in the result intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        startActivityForResult(intent, CAMERA);
                    }
                });

                TextView albumText = (TextView) window.findViewById(R.id.albumText);
                albumText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();

                        // 调用系统相册
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        // Opens the media store image picker; its result intent carries the chosen
                        // image's Uri.
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, GALLERY);
                    }
                });
            }
        });

        final EditText nameEdit = (EditText) findViewById(R.id.nameEdit);
        final EditText descriptionEdit = (EditText) findViewById(R.id.descriptionEdit);
        if (group != null) {
            nameEdit.setText(group.getGroupName());
            descriptionEdit.setText(group.getDescription());
            // The stored image name is appended to the upload base URL string resource to form the
            // address loaded into the avatar.
            imageLoader.displayImage(new StringBuilder(context.getString(R.string.appIpUpload))
                    .append(group.getImg()).toString(), photoImg, imageOptions);

            titleText.setText(R.string.MainSettingGroupAddTitleEdit);
        } else {
            titleText.setText(R.string.MainSettingGroupAddTitle);
        }

        // 提交表单
        findViewById(R.id.okText).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty name is rejected; a name made of spaces passes and is
                // sent.
                if (nameEdit.getText().toString().equals("")) {
                    Toast.makeText(context, R.string.MainSettingGroupAddNameToast, Toast.LENGTH_LONG).show();
                } else {
                    // The loading dialog stays up until MyHandler gets the server's answer or the
                    // error code.
                    dialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Map<String, Object> urlData = new HashMap<String, Object>();
                                if (group != null) {
                                    // groupID is sent only when editing, so the server knows which
                                    // group to update.
                                    urlData.put("groupID", group.getId());
                                }
                                urlData.put("groupName", nameEdit.getText().toString());
                                urlData.put("description", descriptionEdit.getText().toString());

                                String result;
                                // Four cases: an existing cropped file goes through the file
                                // upload service and otherwise only the fields are posted, each to
                                // the edit or the create endpoint depending on whether a group was
                                // passed in.
                                if (filePath != null && new File(filePath).exists()) {
                                    if (group != null) {
                                        result = new MainFileNewService().post(context, "/data/LearnGroup/editLearnGroup", filePath, urlData);
                                    } else {
                                        result = new MainFileNewService().post(context, "/data/LearnGroup/creatLearnGroup", filePath, urlData);
                                    }
                                } else {
                                    if (group != null) {
                                        result = new MainService().post(context, "/data/LearnGroup/editLearnGroup", urlData);
                                    } else {
                                        result = new MainService().post(context, "/data/LearnGroup/creatLearnGroup", urlData);
                                    }
                                }

                                if (handler != null) {
                                    // The numeric "state" of the reply is used directly as the
                                    // message code; MyHandler treats only 0 as success.
                                    JSONObject jsonObject = new JSONObject(result);
                                    handler.sendEmptyMessage(jsonObject.getInt("state")); // 结果
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A network failure or a reply that is not JSON with an int
                                // "state" becomes code 9999, which only dismisses the loading
                                // dialog.
                                if (handler != null) {
                                    handler.sendEmptyMessage(9999); // 错误
                                }
                            }
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both paths are stored so that, after recreation, onActivityResult can still find the
        // camera file and read the cropped one.
        outState.putString("filePath", filePath);
        outState.putString("cameraPath", cameraPath);

        // The login type and session id from ApplicationAttrs are saved too, and onCreate restores
        // them when it gets this bundle.
        outState.putInt("loginType", ApplicationAttrs.getInstance().getLoginType());
        outState.putString("SessionId", ApplicationAttrs.getInstance().getSessionId());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, picker or crop returns no OK result, so nothing changes and any
        // earlier picture stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA) {
                Uri cameraUri;
                // The same Uri as the one given to the camera is rebuilt from cameraPath, because
                // the photo was written there and the result intent is not read.
                if (Build.VERSION.SDK_INT >= 24) {
                    cameraUri = FileProvider.getUriForFile(context, "com.talneza.molishuwu.fileprovider",
                            new File(cameraPath));
                } else {
                    cameraUri = Uri.fromFile(new File(cameraPath));
                }

                startCut(cameraUri);
            } else if (requestCode == GALLERY) {
                // The picker's result intent can be null, and without a Uri there is nothing to
                // crop.
                if (data != null) {
                    startCut(data.getData());
                }
            } else if (requestCode == CUT) {
                try {
                    // The crop activity wrote its output to filePath, not into the result intent,
                    // so the bitmap is read back from that file.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    // 将图片转换为圆形
                    bitmap = new ToOvalBitmap().toOvalBitmap(bitmap);

                    // The frame background plus 6-pixel padding on each side puts a ring around
                    // the oval picture.
                    photoImg.setBackgroundResource(R.drawable.group_add_portrait);
                    photoImg.setPadding(6, 6, 6, 6);
                    photoImg.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the system crop activity for the given image with a 1:1 aspect ratio and a 150x150
     * output, writing a PNG to filePath and returning CUT.
     */
    private void startCut(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Lets the crop activity read content Uris from the FileProvider or the media store.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX, aspectY 是宽高比
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // 去除黑边
        intent.putExtra("scale", true);
        // With return-data false the cropped bitmap is not put in the result intent; it is only
        // written to the "output" Uri.
        intent.putExtra("return-data", false);
        // 输出图片格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("output", Uri.fromFile(new File(filePath)));

        startActivityForResult(intent, CUT);
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // 页面已销毁
            if (context == null) {
                return;
            }
            // On state 0 the toast wording follows edit or create mode and the screen closes; any
            // other state, including 9999, only dismisses the dialog and leaves the form open.
            if (message.what == 0) {
                if (group != null) {
                    Toast.makeText(context, R.string.MainSettingGroupAddOkToastEdit, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.MainSettingGroupAddOkToast, Toast.LENGTH_LONG).show();
                }
                finish();
            }
            // Runs on every path past the destroyed check, so the loading dialog is dismissed on
            // success and on failure alike.
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling context makes queued messages return early, and nulling handler keeps a submit
        // thread that is still running from posting.
        context = null;
        handler = null;
        dialog = null;
        photoImg = null;

        setContentView(R.layout.view_null);
        super.onDestroy();
    }
}
