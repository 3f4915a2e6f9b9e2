package cn.seltevel.bakevm.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the ids of the accounts whose messages are unread; null until the first one arrives.
 * Copy-on-write, because readers remove entries while iterating.
 */
public class MessageManager {
    private static MessageManager sMessageManager;
    private CopyOnWriteArrayList<Integer> mList;

    /**
     * Created lazily without locking.
     */
    public static MessageManager getInstance() {
        if (sMessageManager == null) {
            sMessageManager = new MessageManager();
        }
        return sMessageManager;
    }

    /**
     * This is the same list, not a copy, so removals through it change the stored ids. It is null
     * until setmList is called.
     */
    public List<Integer> getmList() {
        return mList;
    }

    public void setmList(CopyOnWriteArrayList<Integer> list) {
        mList = list;
    }
}
