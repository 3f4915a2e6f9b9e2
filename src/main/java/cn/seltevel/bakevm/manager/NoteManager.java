/*
 * Tracks unread notes for the logged-in account and persists them as JSON in shared preferences
 * after each insert or removal. Observers registered here are told of each new note. The note is
 * tagged My_Post when its goods ID matches an item in GoodsManager's posted list and My_Catch
 * otherwise. Because insert, containMyCatch and containMyPost walk GoodsManager's lists, those
 * lists must be set before these methods run.
 */
package cn.seltevel.bakevm.manager;

import android.text.TextUtils;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.pojo.Good;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.util.SpUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @desc 消息管理器，主要负责处理消息逻辑
 */

public class NoteManager {
    private static NoteManager sNoteManager;
    private List<Note> newList = new ArrayList<>();
    private List<Observer> mObservers = new ArrayList<>();
    private int accountIdInFile;

    /**
     * The first getInstance call needs UserManager to hold a login entity, since its guid is read
     * here. When the stored account ID differs, the new ID is saved and the stored notes are
     * wiped. The list then starts empty instead of loading from the file.
     */
    private NoteManager() {
        accountIdInFile = SpUtil.findInt(Const.Sp.Note_Account_Id);
        int guid = UserManager.getInstance().getLoginEntity().getGuid();
        if (accountIdInFile != guid) { // 如果用户信息发生变更
            SpUtil.saveOrUpdate(Const.Sp.Note_Account_Id, guid); // 保存新的用户ID
            SpUtil.saveOrUpdate(Const.Sp.Note, ""); // 擦除旧的消息记录
            return;
        }
        getNoteFromFile();
    }

    public static NoteManager getInstance() {
        if (sNoteManager == null) {
            sNoteManager = new NoteManager();
        }
        return sNoteManager;
    }

    /**
     * 需要消息记录的对象都必须实现该接口
     */
    public interface Observer {
        void onNewNoteArrive(int identify, Note mNote);
    }

    public static final int My_Post = 1;
    public static final int My_Catch = 2;

    public void insert(Note note) {
        newList.add(note);
        for (Observer observer : mObservers) {
            // Any note that matches no posted item falls back to My_Catch, even when it matches
            // nothing in the followed list either.
            int identify = My_Catch;
            for (Good good : GoodsManager.getInstance().getMyPost()) { // 判断当前商品是否为我发布
                if (good.getGuid() == note.getGoodsID()) {
                    identify = My_Post;
                    break;
                }
            }
            observer.onNewNoteArrive(identify, note);
        }

        // Storage is rewritten after the observers are notified, and the whole list is serialized
        // each time.
        upGradeSp();
    }

    public void upGradeSp() {
        // 更新 note
        SpUtil.saveOrUpdate(Const.Sp.Note, App.get().getGson().toJson(newList));
    }

    // 判断消息列表是否有消息
    public boolean hasNote() {
        return containMyCatch() || containMyPost();
    }

    public void register(Observer observer) {
        mObservers.add(observer);
    }

    public void unregister(Observer observer) {
        mObservers.remove(observer);
    }

    /*
     * 计算一个商品有多少个消息
     */
    public int contain(int goodsId) {
        int num = 0;
        for (Note note : newList) {
            if (note.getGoodsID() == goodsId)
                num++;
        }
        return num;
    }

    /*
     * 删除一个商品的所有消息
     */
    public void remove(int goodsId) {
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<Note> iterator = newList.iterator();
        while (iterator.hasNext()) {
            Note next = iterator.next();
            if (next.getGoodsID() == goodsId)
                iterator.remove();
        }
        // 更新sp数据
        upGradeSp();
    }

    /*
     * 消息列表中是否存在我关注的商品
     */
    public boolean containMyCatch() {
        if (newList.isEmpty()) return false;
        for (Note note : newList) {
            for (Good good : GoodsManager.getInstance().getMyCatch()) {
                if (good.getGuid() == note.getGoodsID()) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * 消息列表中是否存在我发布的商品
     */
    public boolean containMyPost() {
        if (newList.isEmpty()) return false;
        for (Note note : newList) {
            for (Good good : GoodsManager.getInstance().getMyPost()) {
                if (good.getGuid() == note.getGoodsID())
                    return true;
            }
        }
        return false;
    }

    public void getNoteFromFile() {
        String json = SpUtil.findString(Const.Sp.Note);
        // An empty or missing entry leaves the current list untouched, and at startup that list is
        // empty.
        if (!TextUtils.isEmpty(json))
            newList = App.get().getGson().fromJson(json, new TypeToken<List<Note>>() {}.getType());
    }
}
