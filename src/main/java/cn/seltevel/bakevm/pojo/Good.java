package cn.seltevel.bakevm.pojo;

/**
 * A goods item followed or posted by the user (GoodsManager).
 */
public class Good {

    /**
     * Only guid is mapped, and Gson skips the other keys.
     */
    private int guid;

    public int getGuid() {
        return guid;
    }
}
