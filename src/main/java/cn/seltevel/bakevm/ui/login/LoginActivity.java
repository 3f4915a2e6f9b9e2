/*
 * Signs the user in. login posts the name and password, parses the answer into a LoginEntity,
 * stores it in UserManager and chains loadAccount to fetch the profile. On success the credentials
 * are saved, the socket is started with the session, and either the profile editor or the main
 * screen opens before this screen finishes. A refused login travels as an
 * UnknownFormatConversionException, which onError turns into a wrong-credentials toast. Other
 * errors go to NetworkObserver. loadAccount is public and static, and it needs UserManager to
 * already hold the login entity.
 */
package cn.seltevel.bakevm.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LoginEntity;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.ui.forgetPassword.ForgetPasswordActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.UserEditActivity;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.UnknownFormatConversionException;

/**
 * Sign-in with name and password. The name and password are saved for LauncherActivity's
 * automatic login; "验证码登录" opens the code sign-in (ForgetPasswordActivity).
 */
public class LoginActivity extends ToolbarActivity {
    private EditText mName;
    private EditText mPassword;

    @Override
    protected int getContentID() {
        return R.layout.activity_login;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("登录");
        // LauncherActivity skips the guide pages once this is set.
        SpUtil.saveOrUpdate("ALREADY_OPEN", true);
        mName = findViewById(R.id.login_name);
        mPassword = findViewById(R.id.login_password);
        findViewById(R.id.login_ok).setOnClickListener(v -> {
            // & (not &&) so both empty fields get their error.
            if (checkInput(mName) & checkInput(mPassword)) {
                login(mName.getText().toString(), mPassword.getText().toString());
            }
        });
        findViewById(R.id.login_code).setOnClickListener(v -> startActivity(new Intent(this, ForgetPasswordActivity.class)));
    }

    private boolean checkInput(EditText editText) {
        // TextUtils.isEmpty treats both null and zero length as empty.
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError("请输入");
            return false;
        }
        return true;
    }

    private void login(final String name, final String password) {
        showProgress(true);
        Map<String, String> map = new HashMap<>();
        // "sname" and "spass" are the field names the login call expects; ChangePasswordActivity
        // sends "spass" too.
        map.put("sname", name);
        map.put("spass", password);
        ServiceBuilder.getService().login(map)
                .flatMap(s -> {
                    LoginEntity entity = App.get().getGson().<ResultEntity<LoginEntity>>fromJson(s, new TypeToken<ResultEntity<LoginEntity>>() {
                    }.getType()).getResult();
                    // A refused login answers with "Error" and no result.
                    if (entity == null || TextUtils.isEmpty(entity.getSession())) {
                        // The exception type serves only as a marker that onError recognises; it
                        // carries no format error.
                        return Observable.<Account>error(new UnknownFormatConversionException("数据不可用"));
                    }
                    // Both values must be stored before loadAccount, because loadAccount reads the
                    // login entity back from UserManager.
                    UserManager.getInstance().setLoginEntity(entity);
                    UserManager.getInstance().setAccountName(name);
                    return loadAccount();
                })
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<Account>(this) {
                    @Override
                    public void onNext(Account account) {
                        showProgress(false);
                        // The credentials are stored only after the profile loaded, so automatic
                        // login never gets a pair that failed.
                        SpUtil.saveOrUpdate(" const.name", name);
                        SpUtil.saveOrUpdate("const.password", password);
                        startSocket(UserManager.getInstance().getLoginEntity().getSession(), true);
                        // A profile without favorite or description is completed first.
                        boolean incomplete = TextUtils.isEmpty(account.getFavorite()) || TextUtils.isEmpty(account.getDescription());
                        // For example, an account with a description but an empty favorite goes to
                        // UserEditActivity rather than MainActivity.
                        startActivity(new Intent(LoginActivity.this, incomplete ? UserEditActivity.class : MainActivity.class));
                        // Finishing keeps the back button from returning to the login form.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        if (e instanceof UnknownFormatConversionException) {
                            Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
                        } else {
                            // Anything that is not the refusal marker, such as a network failure,
                            // keeps NetworkObserver's handling.
                            super.onError(e);
                        }
                    }
                }.wrapInstance());
    }

    /**
     * Fetches the signed-in account (Get/Account answers a map keyed by the guid as text) and
     * keeps it in UserManager.
     */
    public static Observable<Account> loadAccount() {
        // Captured once, so the guid used for the request and the guid used as the lookup key are
        // the same.
        final LoginEntity login = UserManager.getInstance().getLoginEntity();
        return ServiceBuilder.getService().getAccount(login.getGuid(), login.getSession())
                .map(s -> {
                    Map<String, Account> map = App.get().getGson().fromJson(s, new TypeToken<Map<String, Account>>() {
                    }.getType());
                    // The guid is turned into text for the lookup, so guid 42 reads key "42". A
                    // missing key gives null, which RxJava 2's map does not accept, so the chain
                    // ends in onError.
                    Account account = map.get("" + login.getGuid());
                    UserManager.getInstance().setAccount(account);
                    return account;
                });
    }
}
