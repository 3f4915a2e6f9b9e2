/*
 * The chatbot answer as Gson fills it. The reply text sits at results[i].values.text.
 */
package cn.seltevel.bakevm.pojo;

import java.util.List;

/**
 * The chatbot answer: {"results":[{"values":{"text":"..."}}]}.
 */
public class AiRespone {

    /**
     * Null or empty when the answer has no results, so callers must check before indexing.
     */
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    public static class Result {

        private Values values;

        public Values getValues() {
            return values;
        }
    }

    public static class Values {

        private String text;

        public String getText() {
            return text;
        }
    }
}
