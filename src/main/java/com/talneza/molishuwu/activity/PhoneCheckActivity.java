/*
 * Runs a two-step SMS check of a phone number: one tap asks the server to send a code, a second
 * tap sends the typed code back to be checked. Work that calls the server runs on short-lived
 * threads, which report only a state number to one of four Handlers on the UI looper. Those
 * Handlers show dialogs and toasts, run a 60-second countdown on the resend link, and move on to
 * the next screen. The "type" extra chooses which server checks run and what follows a good code.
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
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.PhoneUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneCheckActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private LoadingDialog dialog;
    private ImageView returnBtn;
    private TextView titleText;
    private EditText phoneEdit,codeEdit;
    private TextView getCodeText,textBtn;
    /**
     * Drives the resend countdown by posting messages to itself; the "what" field holds the
     * seconds left.
     */
    private TimeHandler handler;
    private GetCaptchaHandler getCaptchaHandler;
    private BindingHandler bindingHandler;
    private VerifyHandler verifyHandler;
    /**
     * Mode string from the launching intent; the code compares it with "signUp", "binding",
     * "modifyFinish", "modify" and "forgot".
     */
    private String type;
    private MethodUtil methodUtil=new MethodUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_forget_phone);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        context = this;
        type = getIntent().getStringExtra("type");
        dialog = new LoadingDialog(context, false, null);
        // Looper.myLooper() inside onCreate is the main looper, so every handleMessage below runs
        // on the UI thread and may touch views, while the worker threads only post messages.
        handler = new TimeHandler(Looper.myLooper());
        getCaptchaHandler=new GetCaptchaHandler(Looper.myLooper());
        bindingHandler=new BindingHandler(Looper.myLooper());
        verifyHandler=new VerifyHandler(Looper.myLooper());

        returnBtn = (ImageView) findViewById(R.id.returnBtn);
        titleText = (TextView) findViewById(R.id.titleText);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        codeEdit = (EditText) findViewById(R.id.codeEdit);
        getCodeText = (TextView) findViewById(R.id.getCodeText);
        textBtn = (TextView) findViewById(R.id.textBtn);

        if(getIntent().getStringExtra("title")==null)
            titleText.setText(R.string.phoneCheck);
        else
            titleText.setText(getIntent().getStringExtra("title"));
        // The number is filled in only when PhoneUtil accepts the passed value; the cursor is then
        // moved to the end of the text.
        if(new PhoneUtil().isPhone(getIntent().getStringExtra("phone"))) {
            phoneEdit.setText(getIntent().getStringExtra("phone"));
            phoneEdit.setSelection(phoneEdit.getText().length());
        }
        // In "modify" mode the number cannot be edited, so the code is sent to the number that was
        // passed in.
        if(type.equals("modify"))
            phoneEdit.setEnabled(false);


        returnBtn.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        textBtn.setOnClickListener(this);
    }

    public void onClick(View v){
        switch(v.getId()){
            case R.id.returnBtn:
                finish();
                break;
            case R.id.getCodeText:        //获取验证码
                dialog.show();
                new Thread(new Runnable() {
                    public void run() {
                        try{
                            String phone=phoneEdit.getText().toString();
                            // Only these three modes first ask whether the number is free before
                            // any SMS is sent; "forgot" and "modify" skip this check.
                            if(type.equals("signUp") || type.equals("binding") || type.equals("modifyFinish")){
                                Map<String, Object> map1 = new HashMap<String, Object>();
                                map1.put("phoneNum", phone);
                                // Any non-zero state is treated as a rejection: -1 opens the
                                // blocking dialog, and the return stops the SMS request.
                                if(new JSONObject(new MainLoginService().post(context, "/data/appuser/isPhoneSignUp", map1)).getInt("state")!=0){
                                    getCaptchaHandler.sendEmptyMessage(-1);
                                    return;
                                }
                            }
                            Map<String, Object> map=new HashMap<String, Object>();
                            map.put("phone", phone);
                            map.put("appType", "mlsw");
                            methodUtil.addToken(context, map);
                            String str=new MainLoginService().post(context, "/data/yxb/sendSmsCode", map);
                            // The server state goes straight to the handler: 0 starts the
                            // countdown and other values show a toast, but a server state of -1
                            // would also open the rejection dialog.
                            getCaptchaHandler.sendEmptyMessage(new JSONObject(str).getInt("state"));
                        }catch(Exception e){
                            e.printStackTrace();
                            // 9999 matches neither 0 nor -1, so a network or JSON error ends in
                            // the send-failed toast.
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
                            int state=new JSONObject(str).getInt("state");
                            // Only "binding" and "modifyFinish" save the number after a good code;
                            // every other mode, and any failed check, goes to VerifyHandler with
                            // the state.
                            if(state==0 && (type.equals("binding") || type.equals("modifyFinish"))){
                                map=new HashMap<String, Object>();
                                map.put("phoneNum", phoneEdit.getText().toString()); //phone
                                str= new MainService().post(context, "/data/appuser/save", map);
                                state=new JSONObject(str).getInt("state");
                                // The user's own data is refreshed only when the save returns 0;
                                // the save state reaches BindingHandler either way.
                                if(state==0)
                                    new UserService().getMyself(context);
                                bindingHandler.sendEmptyMessage(state);
                            }
                            else
                                verifyHandler.sendEmptyMessage(state);
                        }catch(Exception e){
                            e.printStackTrace();
                            // Any exception is reported as -1, which VerifyHandler shows as the
                            // check-failed toast.
                            verifyHandler.sendEmptyMessage(-1);
                        }
                    }
                }).start();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // 停止倒计时
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 验证验证码
    private class VerifyHandler extends Handler {
        public VerifyHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A good code in "forgot" mode opens the password reset screen with the number. In
            // "modify" mode it opens this screen again in "modifyFinish" mode.
            if(msg.what==0){
                Intent intent=null;
                if(type.equals("forgot")) {
                    intent = new Intent(context, ForgetPasswordActivity.class);
                    intent.putExtra("phone", phoneEdit.getText().toString());
                }
                else if(type.equals("modify")){
                    // The current screen closes and a new one opens without a "phone" extra, so
                    // its number field starts empty and can be edited, because its type is no
                    // longer "modify".
                    finish();
                    intent = new Intent(context, PhoneCheckActivity.class);
                    intent.putExtra("type", "modifyFinish");
                }
                // In other modes, such as "signUp", a good code starts nothing, and the loading
                // dialog is simply closed.
                if(intent!=null)
                    startActivity(intent);
            }
            else
                Toast.makeText(context, R.string.emailCheckCheckFail, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    // 绑定手机结果
    private class BindingHandler extends Handler {
        public BindingHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A good save shows a dialog that cannot be cancelled, with only an OK button.
            if(msg.what==0){
                // 弹出一个不能叉掉的AlertDialog
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.alert_dialog);
                ((TextView) window.findViewById(R.id.titleText)).setText(R.string.modifyPhoneFinish);
                window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // OK also closes this screen, which ends the flow.
                        finish();
                    }
                });
                window.findViewById(R.id.noBtn).setVisibility(View.GONE);
            }
            else
                Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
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
            // -1 comes from the "is the number free" check, or from a send state of -1, and shows
            // a blocking notice with only an OK button.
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
                // Starts the countdown at 60; the link stays unclickable until the tick with 0
                // turns it back on.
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
            // Each tick with a value above zero shows the seconds left, for example 60, then 59
            // one second later.
            if(msg.what>0){
                getCodeText.setText(String.format(getString(R.string.emailCheckSendTimeRemain),msg.what));
                // Reposting what-1 after 1000 ms gives 61 messages from 60 down to 0, about 60
                // seconds in all.
                handler.sendEmptyMessageDelayed(msg.what - 1, 1000);
            }
            else{
                getCodeText.setText(R.string.emailCheckGet);
                getCodeText.setClickable(true);
            }
        }
    }
}
