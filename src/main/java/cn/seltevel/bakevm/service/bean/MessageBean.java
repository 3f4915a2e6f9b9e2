package cn.seltevel.bakevm.service.bean;

/**
 * Socket line "Account/RobotNotes": {"url": ..., "nickname": poster, "RobotID": topic robot}.
 */
public class MessageBean {

    private String nickname;
    /**
     * The capital R matches the JSON key RobotID.
     */
    private int RobotID;

    public String getNickname() {
        return nickname;
    }

    public int getRobotID() {
        return RobotID;
    }
}
