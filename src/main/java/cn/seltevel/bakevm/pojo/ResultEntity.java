package cn.seltevel.bakevm.pojo;

/**
 * The server's wrapper: {"Result": ...} on success, {"Error": "..."} on failure.
 */
public class ResultEntity<T> {

    /**
     * Capitalised so that Gson matches the Result and Error keys. Result stays null on failure.
     */
    private T Result;
    private String Error;

    public T getResult() {
        return Result;
    }

    public String getError() {
        return Error;
    }
}
