/*
 * Holds the current login entity and account. On first use it restores the login entity from the
 * "user.manager.login" preference, and it writes the entity back as JSON on each set. The login
 * flag lives only in memory and starts false, so after a restart an entity may be present while
 * isUserLogin returns false until setLoginEntity runs. The account and the account name sit in
 * static fields; clean neither stores nor clears them.
 */
package cn.seltevel.bakevm.manager;

import android.text.TextUtils;
import android.util.Log;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LoginEntity;
import cn.seltevel.bakevm.util.SpUtil;

/**
 * @desc User 管理器，主要负责账号信息的管理
 */

public class UserManager {
    private static UserManager sUserManager;
    private static Account mAccount;
    private static final String TAG = "UserManager";
    private boolean isUserLogin;

    public static UserManager getInstance() {
        if (sUserManager == null) {
            sUserManager = new UserManager();
        }
        return sUserManager;
    }

    private static String mAccountName;
    private LoginEntity mLoginEntity;

    private UserManager() {
        if (!TextUtils.isEmpty(SpUtil.findString("user.manager.login"))) {
            mLoginEntity = App.get().getGson().fromJson(SpUtil.findString("user.manager.login"), LoginEntity.class);
        }
    }

    public LoginEntity getLoginEntity() {
        return mLoginEntity;
    }

    public void setAccountName(String name) {
        mAccountName = name;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        // The flag turns true even when a null entity is passed, and Gson then stores the text
        // null.
        isUserLogin = true;
        mLoginEntity = loginEntity;
        Log.e(TAG, "setLoginEntity: " + (loginEntity == null ? "null" : loginEntity.getGuid()));
        SpUtil.saveOrUpdate("user.manager.login", App.get().getGson().toJson(loginEntity));
    }

    /**
     * 清理账号资料
     */
    public void clean() {
        isUserLogin = false;
        mLoginEntity = null;
        SpUtil.saveOrUpdate("const.password", "");
        SpUtil.saveOrUpdate(" const.name", "");
        SpUtil.saveOrUpdate("user.manager.user", "");
        SpUtil.saveOrUpdate("user.manager.login", "");
    }

    /**
     * 清除当前登录的 session
     */
    public void cleanSession() {
        isUserLogin = false;
        // Only the session is dropped; the entity and its stored JSON stay, so getLoginEntity
        // still returns it.
        if (mLoginEntity != null)
            mLoginEntity.setSession(null);
    }

    public boolean isUserLogin() {
        return isUserLogin;
    }

    public void setAccount(Account account) {
        mAccount = account;
        // The account must not be null, since its guid is read for this log line.
        Log.e(TAG, "setAccount: " + mAccount.getGuid());
    }

    public Account getAccount() {
        return mAccount;
    }

    public Object getAccountName() {
        return mAccountName;
    }
}
