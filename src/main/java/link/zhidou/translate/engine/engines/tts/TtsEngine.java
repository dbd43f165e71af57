/*
 * Holds the gender choices for a text-to-speech voice.
 */
package link.zhidou.translate.engine.engines.tts;

/**
 * Text-to-speech engine settings.
 */
public class TtsEngine {

    public enum Gender {
        FEMALE, MALE
    }
}
