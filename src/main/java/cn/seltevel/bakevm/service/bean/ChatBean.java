package cn.seltevel.bakevm.service.bean;

import cn.seltevel.bakevm.pojo.Note;

/**
 * Socket line "Add/GoodNotes" / "Set/GoodNotes": {"url": ..., "data": {Note}}.
 */
public class ChatBean {

    /**
     * Only data is mapped, and Gson skips the url key.
     */
    private Note data;

    public Note getData() {
        return data;
    }
}
