package cn.seltevel.bakevm.libInterface;

import java.util.List;

/**
 * An iFlytek recognition result: {"ws":[{"cw":[{"w":"word"}]}]}; the text is every w in order.
 */
public class TTL {

    /**
     * Any of ws, cw or w stays null when its key is missing from the JSON.
     */
    private List<WsBean> ws;

    public List<WsBean> getWs() {
        return ws;
    }

    public static class WsBean {

        private List<CwBean> cw;

        public List<CwBean> getCw() {
            return cw;
        }

        public static class CwBean {

            private String w;

            public String getW() {
                return w;
            }
        }
    }
}
