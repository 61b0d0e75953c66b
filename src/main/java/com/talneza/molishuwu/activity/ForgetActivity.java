/*
 * Runs a three-step password reset screen: the user requests a code for an email address, checks
 * the code, then submits a new password twice. Each step checks its input in onClick, shows the
 * loading dialog and starts a worker thread that posts form parameters through MainLoginService
 * and parses the JSON reply. The worker passes the reply's integer state field to a Handler on the
 * main looper, where 0 means success and any other value means failure, including -1 for any
 * exception. That handler updates the views and dismisses the dialog. The confirm button stays
 * unclickable until a code check succeeds, and a 30-second countdown blocks asking for another
 * code.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.util.EmailUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Drives the resend countdown; each message's what value is the number of seconds left.
     */
    private TimeHandler handler;
    private GetCaptchaHandler getCaptchaHandler;
    private VerifyHandler verifyHandler;
    private ModifyHandler modifyHandler;

    private LoadingDialog dialog;
    private Context context;
    /**
     * Copied from the edit fields on the UI thread in onClick just before a worker starts; the
     * worker threads read these fields, not the views.
     */
    private String confirm;
    private String email;
    private String code;
    private String password;

    private ImageView returnBtn;
    private TextView titleText;
    private TextView getCodeText;
    private TextView verifyText;
    private EditText emailEdit;
    private EditText codeEdit;
    private EditText newPasswordEdit;
    private EditText passwordConfirmEdit;
    private Button confirmBtn;

    //发送验证码
    private class GetCaptchaHandler extends Handler {
        public GetCaptchaHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // On success the confirm button is disabled again, so a newly sent code must be
            // checked before submitting. The email field is locked, so the confirm step's later
            // read of emailEdit returns the address the code went to. Sending 30 starts the
            // countdown.
            if (msg.what == 0) {
                confirmBtn.setClickable(false);
                confirmBtn.setBackgroundResource(R.drawable.main_btn_round_light);
                emailEdit.setEnabled(false);
                handler.sendEmptyMessage(30);
                getCodeText.setClickable(false);
                Toast.makeText(context, R.string.forgetCodeSend, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
            }
            // Runs on both paths, closing the dialog that onClick showed before starting the
            // thread.
            dialog.dismiss();
        }
    }

    private class GetCaptchaThread implements Runnable {

        @Override
        public void run() {
            try {
                MainLoginService service = new MainLoginService();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("email", email);
                params.put("languageParameter", getString(R.string.appLanguageID));
                // Runs off the main thread because it is a network post. A reply without an
                // integer state key throws, and the catch then reports -1 like any other failure.
                String result = service.post(context, "/data/forgot/forgotPasswordServlet", params);
                JSONObject json = new JSONObject(result);
                getCaptchaHandler.sendEmptyMessage(json.getInt("state"));
            } catch (Exception e) {
                e.printStackTrace();
                getCaptchaHandler.sendEmptyMessage(-1);
            }
        }
    }

    //30s 发送验证码
    private class TimeHandler extends Handler {
        public TimeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example: 30 shows 30 and schedules 29 one second later, and so on down to 1, which
            // schedules 0. About 30 seconds after the first message, 0 restores the link text and
            // lets it be clicked again.
            if (msg.what > 0) {
                getCodeText.setText(String.format(getString(R.string.forgetRemain), msg.what));
                handler.sendEmptyMessageDelayed(msg.what - 1, 1000);
            } else {
                getCodeText.setText(R.string.forgetGetCode);
                getCodeText.setClickable(true);
            }
        }
    }

    //验证码校验
    private class VerifyHandler extends Handler {
        public VerifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only state 0 makes the confirm button clickable; a failure leaves the button as it
            // was.
            if (msg.what == 0) {
                Toast.makeText(context, R.string.forgetCodeSuccess, Toast.LENGTH_LONG).show();
                confirmBtn.setClickable(true);
                confirmBtn.setBackgroundResource(R.drawable.signup_btn);
            } else {
                Toast.makeText(context, R.string.forgetCodeFail, Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        }
    }

    private class VerifyThread implements Runnable {

        @Override
        public void run() {
            try {
                MainLoginService service = new MainLoginService();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("securityCode", code);
                // Only the entered code is posted here; the email address is not part of this
                // request.
                String result = service.post(context, "/data/forgot/getSecurityCode", params);
                JSONObject json = new JSONObject(result);
                verifyHandler.sendEmptyMessage(json.getInt("state"));
            } catch (Exception e) {
                e.printStackTrace();
                verifyHandler.sendEmptyMessage(-1);
            }
        }
    }

    //密码修改
    private class ModifyHandler extends Handler {
        public ModifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A successful change closes the screen; on failure the user stays and can retry.
            if (msg.what == 0) {
                Toast.makeText(context, R.string.forgetPasswordSuccess, Toast.LENGTH_LONG).show();
                dialog.dismiss();
                finish();
            } else {
                Toast.makeText(context, R.string.forgetPasswordFail, Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        }
    }

    private class ModifyThread implements Runnable {

        @Override
        public void run() {
            try {
                MainLoginService service = new MainLoginService();
                Map<String, Object> params = new HashMap<String, Object>();
                // The email comes from emailEdit at confirm time, which is locked once a code has
                // been sent.
                params.put("email", email);
                params.put("passwordNew", password);
                params.put("passwordNewAgain", confirm);
                String result = service.post(context, "/data/forgot/getNewPassword", params);
                JSONObject json = new JSONObject(result);
                modifyHandler.sendEmptyMessage(json.getInt("state"));
            } catch (Exception e) {
                e.printStackTrace();
                modifyHandler.sendEmptyMessage(-1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, or Android throws. The
        // title layout can only be installed with setFeatureInt after the content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_forget);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        context = ForgetActivity.this;

        // onCreate runs on the main thread, so Looper.myLooper() binds every handler to it.
        // Messages sent from the worker threads are therefore handled where touching views is
        // allowed.
        handler = new TimeHandler(Looper.myLooper());
        dialog = new LoadingDialog(context, false, null);

        getCaptchaHandler = new GetCaptchaHandler(Looper.myLooper());
        verifyHandler = new VerifyHandler(Looper.myLooper());
        modifyHandler = new ModifyHandler(Looper.myLooper());

        returnBtn = (ImageView) findViewById(R.id.returnBtn);
        titleText = (TextView)findViewById(R.id.titleText);
        getCodeText = (TextView) findViewById(R.id.getCodeText);
        verifyText = (TextView) findViewById(R.id.verifyText);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        codeEdit = (EditText) findViewById(R.id.codeEdit);
        newPasswordEdit = (EditText) findViewById(R.id.newPasswordEdit);
        passwordConfirmEdit = (EditText) findViewById(R.id.passwordConfirmEdit);
        confirmBtn = (Button) findViewById(R.id.confirmBtn);

        titleText.setText(R.string.forget);
        getCodeText.setText(getString(R.string.forgetGetCode));
        // setFlags replaces the paint's whole flag set with underline only, so anti-aliasing is
        // switched back on in the next call.
        getCodeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        getCodeText.getPaint().setAntiAlias(true);

        verifyText.setText(getString(R.string.forgetVerify));
        verifyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        verifyText.getPaint().setAntiAlias(true);

        returnBtn.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        verifyText.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this call must come after the listener is
        // set to leave confirm disabled until a code is verified.
        confirmBtn.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnBtn:
                finish();
                break;

            //获取验证码
            case R.id.getCodeText:
                // The address is checked with EmailUtil before any request; an invalid one only
                // shows a toast and never opens the dialog.
                email = emailEdit.getText().toString();
                if (new EmailUtil().isEmail(email)) {
                    dialog.show();
                    new Thread(new GetCaptchaThread()).start();
                } else {
                    Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
                }
                break;

            //验证码校验
            case R.id.verifyText:
                code = codeEdit.getText().toString();
                // An empty code is rejected locally with the generic input toast.
                if (code != null && !code.equals("")) {
                    dialog.show();
                    new Thread(new VerifyThread()).start();
                } else {
                    Toast.makeText(context, R.string.toastInput, Toast.LENGTH_SHORT).show();
                }
                break;

            //密码修改
            case R.id.confirmBtn:
                email = emailEdit.getText().toString();
                password = newPasswordEdit.getText().toString();
                confirm = passwordConfirmEdit.getText().toString();
                // Checks run in order: an empty email or password fails first, then the email
                // format, then the password match. A blank confirmation with a non-empty password
                // fails the equality check.
                if (email == null || email.equals("") || password == null || password.equals("")) {
                    Toast.makeText(context, R.string.toastInput, Toast.LENGTH_SHORT).show();
                } else {
                    if (!new EmailUtil().isEmail(email)) {
                        Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
                    } else if (!password.equals(confirm)) {
                        Toast.makeText(ForgetActivity.this, R.string.forgetPasswordError, Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.show();
                        // The worker sends both the password and its confirmation, taken from the
                        // fields set just above.
                        new Thread(new ModifyThread()).start();
                    }
                }
                break;
            default:
                break;
        }
    }
}
