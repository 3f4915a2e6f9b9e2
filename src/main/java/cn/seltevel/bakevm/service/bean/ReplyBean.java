package cn.seltevel.bakevm.service.bean;

/**
 * Socket line "Reply/RobotNotes": {"url": ..., "data": reply text, "log": GIF keyword or ""}.
 */
public class ReplyBean {

    private String data;
    /**
     * log is an empty string, not null, when the reply has no GIF.
     */
    private String log;

    public String getData() {
        return data;
    }

    public String getLog() {
        return log;
    }
}
