/*
 * Buffers notification strings that arrive while offline. The constructor loads the stored JSON
 * list once and then wipes storage. saveNotification appends to the list and writes the whole list
 * back.
 */
package cn.seltevel.bakevm.manager;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.util.SpUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 离线通知管理器，管理离线通知
 */

public class NotificationManager {
    private static NotificationManager sNotificationManager;
    private List<String> notificationList;

    public static NotificationManager getInstance() {
        if (sNotificationManager == null) {
            sNotificationManager = new NotificationManager();
        }
        return sNotificationManager;
    }

    private NotificationManager() {
        getNotificationFromLocation();
    }

    /**
     * 获取本地的离线通知记录，并清空本地存储
     */
    private void getNotificationFromLocation() {
        String storage = SpUtil.findString(Const.Sp.Notification_Storage);
        // When nothing is stored, Gson yields null here rather than an empty list, which is why
        // clean and saveNotification check for null.
        notificationList = App.get().getGson().fromJson(storage, new TypeToken<List<String>>() {}.getType());
        SpUtil.saveOrUpdate(Const.Sp.Notification_Storage, "");
    }

    /**
     * Returns the live list, or null when nothing has been loaded or saved yet.
     */
    public List<String> getNotificationList() {
        return notificationList;
    }

    /**
     * Clears the list in memory and in storage, where saveNotification may have put it again.
     */
    public void clean() {
        if (notificationList != null) {
            notificationList.clear();
        }
        SpUtil.saveOrUpdate(Const.Sp.Notification_Storage, "");
    }

    public void saveNotification(String string) {
        if (notificationList == null) {
            notificationList = new ArrayList<>();
        }
        notificationList.add(string);
        // Storage holds the full list after each save. For example, saving "a" and then "b" stores
        // ["a","b"], so a restart before clean restores both.
        SpUtil.saveOrUpdate(Const.Sp.Notification_Storage, App.get().getGson().toJson(notificationList));
    }
}
