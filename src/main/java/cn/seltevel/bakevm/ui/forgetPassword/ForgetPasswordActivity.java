/*
 * Runs a screen that signs the user in with a phone number and a verification code, then sends
 * them to the next screen. The get-code button puts a locally generated random number into the
 * code field and starts a 60-second countdown, which keeps the button disabled. The confirm button
 * validates both fields into the phone and code fields, then checkCode sends them to checkLogin.
 * On success it stores the login entity, fetches and stores the account in UserManager, opens the
 * socket and chooses the next screen. Every failure hides the progress indicator.
 */
package cn.seltevel.bakevm.ui.forgetPassword;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LoginEntity;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.UserEditActivity;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UnknownFormatConversionException;

public class ForgetPasswordActivity extends ToolbarActivity {
    private static final String TAG = "ForgetPasswordActivity";
    private EditText mPhone;
    private EditText mCode;
    private TextView mGetCode;
    private Button ok;
    /**
     * Counts down 60 seconds in one-second ticks, and onFinish re-enables the get-code button.
     */
    private CountDownTimer timer;
    /**
     * Written both by getCheckCode and by checkInputValue; the latter reads the field text, so
     * whatever the user leaves in the field is what gets sent.
     */
    private String code;
    /**
     * Assigned only in checkInputValue, so checkCode relies on that method having run first.
     */
    private String phone;

    @Override
    protected int getContentID() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("忘记密码");
        mPhone = findViewById(R.id.fg_phone);
        mCode = findViewById(R.id.fg_verify_code);
        mGetCode = findViewById(R.id.fg_get_code);
        ok = findViewById(R.id.fg_ok);
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 59400 ms left shows as 59 seconds.
                long timeLeft = millisUntilFinished / 1000;
                // When the rounded count is zero, onFinish runs here and re-enables the button.
                // The two lines after this block still run, so the countdown text and the gray
                // background are written after it.
                if (timeLeft == 0) {
                    mGetCode.setText(timeLeft + "秒后重发");
                    mGetCode.setBackgroundResource(R.drawable.gray_btn_half_26);
                    onFinish();
                }
                mGetCode.setText(timeLeft + "秒后重发");
                mGetCode.setBackgroundResource(R.drawable.gray_btn_half_26);
            }

            @Override
            public void onFinish() {
                mGetCode.setEnabled(true);
                mGetCode.setText("获取验证码");
                mGetCode.setBackgroundResource(R.drawable.blue_btn_half_26);
            }
        };
        mGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input shorter than six characters is rejected before any code is generated or
                // the timer starts.
                if (mPhone.getText().toString().length() < 6) {
                    mPhone.setError("请检查");
                    mPhone.requestFocus();
                    return;
                }
                getCheckCode(mPhone.getText().toString());
                // The button stays disabled until the timer's onFinish enables it again.
                mGetCode.setEnabled(false);
                timer.start();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkInputValue also fills phone and code, which checkCode reads.
                if(checkInputValue()) {
                    playAnimation(true);
                    checkCode();
                }
            }
        });
    }

    private void getCheckCode(String phone) {
        // The generator is seeded with the current time. nextInt(999999) gives a value from 0 to
        // 999998 with no zero padding, so 42 becomes "42".
        Random random = new Random(System.currentTimeMillis());
        int code = random.nextInt(999999);
        this.code = code + "";
        Toast.makeText(this, "获取验证码成功", Toast.LENGTH_SHORT).show();
        mCode.setText(code + "");
    }

    private void checkCode() {
        // The phone is sent under "sname" and the code under "scode".
        Map<String, Object> params = new HashMap<>();
        params.put("sname", phone);
        params.put("scode", code);
        ServiceBuilder.getService()
                .checkLogin(params)
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String s) throws Exception {
                        // Any response containing "Error" becomes an
                        // UnknownFormatConversionException, which onError turns into the
                        // wrong-phone-or-code toast.
                        if (s.contains("Error")) {
                            return Observable.error(new UnknownFormatConversionException("数据不可用"));
                        }
                        TypeToken<ResultEntity<LoginEntity>> type = new TypeToken<ResultEntity<LoginEntity>>() {
                        };
                        ResultEntity<LoginEntity> entity;
                        try {
                            entity = ((App) getApplication()).getGson().fromJson(s, type.getType());
                        } catch (Exception e) {
                            Log.e(TAG, "flatMap: ", e);
                            return Observable.error(e);
                        }
                        // A login counts only if the result carries a non-empty session. The
                        // entity is stored first because the account request that follows reads
                        // its guid from UserManager.
                        if (entity != null && !TextUtils.isEmpty(entity.getResult().getSession())) {
                            UserManager.getInstance().setLoginEntity(entity.getResult());
                            return ServiceBuilder.getService().getAccount(UserManager.getInstance().getLoginEntity().getGuid(), entity.getResult().getSession())
                                    .map(new Function<String, String>() {
                                        @Override
                                        public String apply(String s) throws Exception {
                                            return s;
                                        }
                                    });
                        }
                        return Observable.error(new UnknownFormatConversionException("数据不可用"));
                    }
                })
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws Exception {
                        if (s == null) {
                            return false;
                        }
                        try {
                            // The account response is a JSON map keyed by the guid as a string. A
                            // parse failure is only logged, and the step still returns true.
                            Map<String, Account> map = App.get().getGson().fromJson(s, new TypeToken<Map<String, Account>>() {
                            }.getType());
                            UserManager.getInstance().setAccount(map.get("" + UserManager.getInstance().getLoginEntity().getGuid()));
                            UserManager.getInstance().setAccountName(phone);
                        } catch (Exception e) {
                            Log.e(TAG, "onNext: " + e);
                        }
                        return true;
                    }
                })
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<Boolean>(this) {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        // This is false only when the account response was null; the false case
                        // clears both fields and hides the progress indicator.
                        if (aBoolean) {
                            // The phone number as typed is saved to preferences before the socket
                            // is started with the new session.
                            SpUtil.saveOrUpdate(" const.name", mPhone.getText().toString());
                            startSocket(UserManager.getInstance().getLoginEntity().getSession(), true);
                            checkEvent();
                        } else {
                            playAnimation(false);
                            mPhone.setText("");
                            mCode.setText("");
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        playAnimation(false);
                        // UnknownFormatConversionException marks a rejected login, and every other
                        // error goes to NetworkObserver's default handling.
                        if (e instanceof UnknownFormatConversionException) {
                            Toast.makeText(ForgetPasswordActivity.this, "手机号码或验证码有误", Toast.LENGTH_SHORT).show();
                        } else {
                            super.onError(e);
                        }

                    }
                }.wrapInstance());
    }

    private boolean checkInputValue(){
        phone = mPhone.getText().toString();
        boolean ok = true;
        // Both fields are checked even if the first one fails, so both error marks can show at
        // once.
        if (TextUtils.isEmpty(phone)) {
            mPhone.setError("请输入");
            ok = false;
        }
        code = mCode.getText().toString();
        if (TextUtils.isEmpty(code)) {
            mCode.setError("请输入");
            ok = false;
        }
        return ok;
    }

    private void checkEvent() {
        showProgress(false);
        // A missing account, or an empty favorite or description, sends the user to the profile
        // editor without finishing this screen. Otherwise MainActivity opens and this screen
        // closes.
        if (UserManager.getInstance().getAccount() == null || UserManager.getInstance().getAccount().getFavorite().isEmpty() || UserManager.getInstance().getAccount().getDescription().isEmpty())
            gotoUserInfo();
        else
            gotoMain();
    }

    private void gotoUserInfo() {
        Intent intent = new Intent(this, UserEditActivity.class);
        startActivity(intent);
    }

    private void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * This only forwards to showProgress, showing the indicator when start is true and hiding it
     * when false.
     */
    public void playAnimation(boolean start) {
        showProgress(start);
    }
}
