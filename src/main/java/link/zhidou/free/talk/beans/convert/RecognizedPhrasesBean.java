/*
 * The phrase fields have getters only, so they stay null unless something outside this class fills
 * them. The channel is boxed and may be null, and nBest may be null or empty.
 */
package link.zhidou.free.talk.beans.convert;

import java.util.List;

/**
 * One recognised phrase of a transcript, with its alternatives (best first).
 */
public class RecognizedPhrasesBean {
    private Integer channel;
    private List<NBestBean> nBest;

    public Integer getChannel() {
        return channel;
    }

    public List<NBestBean> getNBest() {
        return nBest;
    }

    public static class NBestBean {
        private String display;

        public String getDisplay() {
            return display;
        }

        public void setDisplay(String display) {
            this.display = display;
        }
    }
}
