package cn.seltevel.bakevm.service.bean;

import cn.seltevel.bakevm.pojo.Account;

/**
 * Socket line "Match/Account": {"url": ..., "data": {Account of the other user, AccountID =
 * the recipient}, "title": topic}.
 */
public class MatchBean {

    /**
     * The url key is not mapped, and Gson skips it.
     */
    private Account data;
    private String title;

    public Account getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }
}
