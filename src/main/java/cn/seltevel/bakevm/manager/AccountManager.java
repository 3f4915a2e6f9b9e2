package cn.seltevel.bakevm.manager;

import cn.seltevel.bakevm.pojo.Account;

import java.util.List;

/**
 * Holds the nearby accounts last shown on the recommend screen.
 */
public class AccountManager {
    private static AccountManager sAccountManager;
    private List<Account> mList;

    /**
     * Created lazily without locking, so use it from one thread only. mList is null until setList
     * is called.
     */
    public static AccountManager getInstance() {
        if (sAccountManager == null) {
            sAccountManager = new AccountManager();
        }
        return sAccountManager;
    }

    public void setList(List<Account> list) {
        mList = list;
    }
}
