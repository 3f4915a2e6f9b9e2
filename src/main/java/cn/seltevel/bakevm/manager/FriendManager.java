package cn.seltevel.bakevm.manager;

import cn.seltevel.bakevm.pojo.Friend;

import java.util.List;

/**
 * Holds the accepted friends; null until the friend screen has loaded them.
 */
public class FriendManager {
    private static FriendManager sFriendManager;
    private List<Friend> mList;

    public static FriendManager getInstance() {
        if (sFriendManager == null) {
            sFriendManager = new FriendManager();
        }
        return sFriendManager;
    }

    /**
     * Returns null until setList is called, so callers must check.
     */
    public List<Friend> getList() {
        return mList;
    }

    public void setList(List<Friend> list) {
        mList = list;
    }
}
