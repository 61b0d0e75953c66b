/*
 * Handles sign-up by phone number, with links to third-party and email sign-up. "Get code" checks
 * that the number is free and then asks for an SMS code; "next" checks the typed code and opens
 * the profile screen. Server calls run on new threads, which post state numbers to UI-looper
 * Handlers for dialogs, toasts and a 60-second resend countdown. Third-party logins go to
 * LoginUtil, and their SSO results come back through onActivityResult.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.LoginUtil;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private LoadingDialog dialog;
    private ImageView returnBtn,weixinImg,qqImg,emailImg;
    private TextView textBtn;
    private EditText codeEdit,phoneEdit;
    private TimeHandler handler;
    private GetCaptchaHandler getCaptchaHandler;
    private VerifyHandler verifyHandler;
    private TextView getCodeText;
    private MethodUtil methodUtil=new MethodUtil();
    private LoginUtil loginUtil;
    /**
     * The same UMSocialService instance is given to LoginUtil and is read in onActivityResult to
     * find the SSO handler.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_signup);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ((TextView)findViewById(R.id.titleText)).setText(R.string.SignUp);
        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        context = this;
        loginUtil=new LoginUtil(this, mController);
        dialog = new LoadingDialog(context, false, null);
        handler = new TimeHandler(Looper.myLooper());
        getCaptchaHandler=new GetCaptchaHandler(Looper.myLooper());
        verifyHandler=new VerifyHandler(Looper.myLooper());

        returnBtn = (ImageView) findViewById(R.id.returnBtn);
        textBtn = (TextView) findViewById(R.id.textBtn);
        getCodeText = (TextView) findViewById(R.id.getCodeText);
        weixinImg=(ImageView)findViewById(R.id.weixinImg);
        qqImg=(ImageView)findViewById(R.id.qqImg);
        emailImg=(ImageView)findViewById(R.id.emailImg);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        codeEdit = (EditText) findViewById(R.id.codeEdit);

        // This replaces the anonymous listener set earlier in onCreate; both end in finish().
        returnBtn.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        textBtn.setOnClickListener(this);
        weixinImg.setOnClickListener(this);
        qqImg.setOnClickListener(this);
        emailImg.setOnClickListener(this);
    }

    public void onClick(View v){
        switch(v.getId()){
            case R.id.returnBtn:
                finish();
                break;
            case R.id.getCodeText:        //获取验证码
                String phone=phoneEdit.getText().toString();
                // An empty number returns before the loading dialog is shown, so no request is
                // made.
                if(phone.equals(""))
                    return;
                dialog.show();
                new Thread(new Runnable() {
                    public void run() {
                        try{
                            Map<String, Object> map1 = new HashMap<String, Object>();
                            // The runnable can use the local variable phone because it is never
                            // reassigned.
                            map1.put("phoneNum", phone);
                            // The "is the number free" check always runs here; any non-zero state
                            // stops the flow with -1 and sends no SMS.
                            if(new JSONObject(new MainLoginService().post(context, "/data/appuser/isPhoneSignUp", map1)).getInt("state")!=0){
                                getCaptchaHandler.sendEmptyMessage(-1);
                                return;
                            }

                            Map<String, Object> map=new HashMap<String, Object>();
                            map.put("phone", phone);
                            map.put("appType", "mlsw");
                            methodUtil.addToken(context, map);
                            JSONObject obj= new JSONObject(new MainLoginService().post(context, "/data/yxb/sendSmsCode", map));
                            // The "state" value becomes msg.what, which decides the branch in
                            // GetCaptchaHandler.
                            Message msg=new Message();
                            msg.what=obj.getInt("state");
                            msg.obj=obj.getString("msg");
                            getCaptchaHandler.sendMessage(msg);
                        }catch(Exception e){
                            e.printStackTrace();
                            // 9999 falls into the send-failed toast branch.
                            getCaptchaHandler.sendEmptyMessage(9999);
                        }
                    }
                }).start();
                break;
            case R.id.textBtn:
                dialog.show();
                new Thread(new Runnable() {
                    public void run() {
                        try{
                            Map<String, Object> map=new HashMap<String, Object>();
                            map.put("phone", phoneEdit.getText().toString());
                            map.put("qrCode", codeEdit.getText().toString());
                            String str=new MainLoginService().post(context, "/data/yxb/checkSmsCode", map);
                            // The check state goes straight to VerifyHandler; nothing is saved on
                            // the server at this step.
                            verifyHandler.sendEmptyMessage(new JSONObject(str).getInt("state"));
                        }catch(Exception e){
                            e.printStackTrace();
                            verifyHandler.sendEmptyMessage(-1);
                        }
                    }
                }).start();
                break;
            case R.id.weixinImg:
                // The platform value from ApplicationAttrs tells LoginUtil which social login to
                // start.
                loginUtil.login(ApplicationAttrs.getInstance().getLoginWeixin());
                break;
            case R.id.qqImg:
                loginUtil.login(ApplicationAttrs.getInstance().getLoginQQ());
                break;
            case R.id.emailImg:
                Intent intentEmail=new Intent(context, EmailCheckActivity.class);
                // Email sign-up opens EmailCheckActivity in "signUp" mode and leaves this screen
                // on the back stack.
                intentEmail.putExtra("type", "signUp");
                startActivity(intentEmail);
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /** 使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        // Only request codes that have a registered SSO handler are passed on; other results are
        // ignored here.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    // 验证验证码
    private class VerifyHandler extends Handler {
        public VerifyHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                // A good code opens the profile step with the checked number; this screen stays
                // open beneath it.
                Intent intent = new Intent(context, SignUpInfoActivity.class);
                intent.putExtra("phone", phoneEdit.getText().toString());
                startActivity(intent);
            }
            else
                Toast.makeText(context, R.string.emailCheckCheckFail, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    // 获取验证码结果
    private class GetCaptchaHandler extends Handler {
        public GetCaptchaHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Shows a notice that cannot be cancelled and has only OK, closing just the dialog;
            // the number can then be changed.
            if(msg.what==-1){
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.alert_dialog);
                ((TextView) window.findViewById(R.id.titleText)).setText(R.string.SignUpToastFailPhone);
                window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                window.findViewById(R.id.noBtn).setVisibility(View.GONE);
            }
            else if(msg.what==0){
                // Starts the countdown at 60 and makes the resend link unclickable until it
                // reaches 0.
                handler.sendEmptyMessage(60);
                getCodeText.setClickable(false);
            }
            else
                Toast.makeText(context, R.string.emailCheckSendFail, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    };

    // 计时
    private class TimeHandler extends Handler {
        public TimeHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what>0){
                getCodeText.setText(String.format(getString(R.string.emailCheckSendTimeRemain),msg.what));
                // Each tick reposts what-1 after one second; the message with 0 restores the link
                // text and makes it clickable again.
                handler.sendEmptyMessageDelayed(msg.what - 1, 1000);
            }
            else{
                getCodeText.setText(R.string.emailCheckGet);
                getCodeText.setClickable(true);
            }
        }
    }
}
