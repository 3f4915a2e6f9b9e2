package cn.seltevel.bakevm.pojo;

/**
 * The chatbot request: {"info": text, "userid": guid}.
 */
public class AiMessage {

    /**
     * Gson serialises these field names as the JSON keys, so keep them spelled as they are.
     */
    private String info;
    private int userid;

    public void setInfo(String info) {
        this.info = info;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }
}
