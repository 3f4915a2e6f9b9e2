/*
 * Changes the signed-in account's password. change first requires a non-empty password, then
 * requires the second field to match it, then sends it with the session and guid from UserManager.
 * Success is judged only by the answer text containing "Result". Only then is the saved password
 * replaced, so automatic login keeps a password the server accepted.
 */
package cn.seltevel.bakevm.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets a new password (typed twice) and saves it for LauncherActivity's automatic login.
 */
public class ChangePasswordActivity extends ToolbarActivity {
    private EditText mPassword;
    private EditText mAgain;

    @Override
    protected int getContentID() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("修改密码");
        mPassword = findViewById(R.id.cp_password);
        mAgain = findViewById(R.id.cp_password_again);
        findViewById(R.id.cp_ok).setOnClickListener(v -> change());
    }

    private void change() {
        final String password = mPassword.getText().toString();
        // The empty check comes first, so two empty fields get "请输入" instead of passing as a
        // match.
        if (TextUtils.isEmpty(password)) {
            mPassword.setError("请输入");
            return;
        }
        // The comparison is exact, including case and spaces.
        if (!password.equals(mAgain.getText().toString())) {
            mAgain.setError("两次密码不一致");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // The same "spass" key the login request uses for the password.
        map.put("spass", password);
        ServiceBuilder.getService().changePassword(UserManager.getInstance().getLoginEntity().getSession(),
                UserManager.getInstance().getLoginEntity().getGuid(), map)
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String s) {
                        // The answer is not parsed; any text containing "Result" counts as
                        // success.
                        if (s.contains("Result")) {
                            // This is the key LoginActivity writes, so the next automatic login
                            // uses the new password.
                            SpUtil.saveOrUpdate("const.password", password);
                            Toast.makeText(ChangePasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(ChangePasswordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.wrapInstance());
    }
}
