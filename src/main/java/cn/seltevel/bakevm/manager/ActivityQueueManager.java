/*
 * Keeps soft references to pushed activities so that finishAll can close every one still
 * reachable. The manager itself is a singleton created lazily on first use.
 */
package cn.seltevel.bakevm.manager;

import android.app.Activity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc Activity 管理器，用于管理和统一结束Activity
 */

public class ActivityQueueManager {
    private static ActivityQueueManager sManager;

    public static ActivityQueueManager getInstance(){
        if (sManager == null){
            sManager = new ActivityQueueManager();
        }
        return sManager;
    }
    /**
     * Soft references let the collector reclaim an activity under memory pressure. finishAll skips
     * such entries, and they leave the list only when it is emptied.
     */
    private List<SoftReference<Activity>> mSoftReferenceList= new ArrayList<>();

    private ActivityQueueManager() {
    }

    public void push(Activity entity){
        SoftReference<Activity> reference = new SoftReference<>(entity);
        mSoftReferenceList.add(reference);
    }

    public void finishAll(){
        for (SoftReference<Activity> reference : mSoftReferenceList) {
            if (reference.get() != null) {
                reference.get().finish();
                reference.clear();
            }
        }
        mSoftReferenceList.clear();
    }

    public void clean() {
        mSoftReferenceList.clear();
    }
}
