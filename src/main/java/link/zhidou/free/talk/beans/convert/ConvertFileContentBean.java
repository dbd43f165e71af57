/*
 * Holds two views of one transcript: the phrase-by-phrase results with their alternatives, and one
 * joined display text per channel. There is no logic beyond getters and setters, and each list
 * stays null until it is set.
 */
package link.zhidou.free.talk.beans.convert;

import java.util.List;

/**
 * A transcript as the backend returns it and the app keeps it in a file: the recognised
 * phrases, and per channel their texts joined.
 */
public class ConvertFileContentBean {
    private List<RecognizedPhrasesBean> recognizedPhrases;
    private List<CombinedRecognizedPhrasesBean> combinedRecognizedPhrases;

    public List<RecognizedPhrasesBean> getRecognizedPhrases() {
        return recognizedPhrases;
    }

    public void setRecognizedPhrases(List<RecognizedPhrasesBean> recognizedPhrases) {
        this.recognizedPhrases = recognizedPhrases;
    }

    public List<CombinedRecognizedPhrasesBean> getCombinedRecognizedPhrases() {
        return combinedRecognizedPhrases;
    }

    public void setCombinedRecognizedPhrases(List<CombinedRecognizedPhrasesBean> combinedRecognizedPhrases) {
        this.combinedRecognizedPhrases = combinedRecognizedPhrases;
    }

    /**
     * Joined text of one channel. The channel is a boxed Integer, so it is null when the data has
     * none; callers that unbox it must check for that first.
     */
    public static class CombinedRecognizedPhrasesBean {
        private Integer channel;
        private String display;

        public Integer getChannel() {
            return channel;
        }

        public void setChannel(Integer channel) {
            this.channel = channel;
        }

        public String getDisplay() {
            return display;
        }

        public void setDisplay(String display) {
            this.display = display;
        }
    }
}
