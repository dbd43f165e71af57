/*
 * Keeps one process-wide media session alive so that play and pause events from media buttons
 * reach a single registered listener, and lets callers push title, artist and album text into that
 * session's metadata. onStart builds or reactivates the session, requests audio focus and starts a
 * clip from raw resources, while onStop and stopAcceptMediaEvent release all three. Registering
 * the listener is separate from creating the session, so events arrive only after both
 * startAcceptMediaEvent and onStart have run. Title updates run on an IO thread, and a newer
 * update cancels one that is still cycling through segments.
 */
package link.zhidou.zdlibrary.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Single;

import link.zhidou.zdlibrary.R;
import link.zhidou.zdlibrary.log.IDefaultLogTool;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.disposables.Disposable;

public class MediaControl implements IDefaultLogTool {
    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Built on the first focus request and reused after that; abandonAudioFocus clears it, so the
     * next request builds a fresh one.
     */
    private AudioFocusRequestCompat mRequest;
    /**
     * Null until ensureMediaSession runs and null again after releaseMediaSession; the session and
     * the player below are created and released together.
     */
    private MediaSessionCompat mMediaSessionCompat = null;
    private MediaPlayer mPlayer = null;
    /**
     * The only receiver of session play and pause callbacks; while it is null those events are
     * dropped.
     */
    private MediaButtonListener mediaButtonListener = null;
    /**
     * 几个状态组成， 2+4+8+16+32+64+512
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_REWIND |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_PLAY_PAUSE;
    /**
     * Duration in ms advertised only in the initial metadata; metadata from
     * simpleUpdateMediaSessionData carries no duration.
     */
    private static final long PLAYBACK_DURATION = 1500L;
    private static final float PLAYBACK_SPEED = 1f;

    private static MediaControl instance;

    private MediaControl(Context context) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Lazy singleton: only the first call's context is used, and the instance keeps its
     * application context, so later calls with other contexts get the same object.
     */
    public static MediaControl from(Context context) {
        if (instance == null) {
            instance = new MediaControl(context);
        }
        return instance;
    }

    @Override
    public String getLogTag() {
        return "MediaControl";
    }

    /**
     * Focus changes are only logged; playback is not paused or ducked in response.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = focusChange -> log("onAudioFocusChange: " + fromFocusChange(focusChange));

    /**
     * Returns AUDIOFOCUS_NONE without a system call when no request is held, so a second release
     * makes no further call.
     */
    private int abandonAudioFocus() {
        if (mRequest == null) {
            return AudioManager.AUDIOFOCUS_NONE;
        }

        int result = AudioManagerCompat.abandonAudioFocusRequest(mAudioManager, mRequest);
        mRequest = null;
        return result;
    }

    /**
     * Maps a focus-change code to its constant name for logging only; codes it does not match give
     * a fixed fallback text.
     */
    private static String fromFocusChange(int focusChange) {
        String name;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                name = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                name = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                name = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                name = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                name = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                name = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_NONE:
                name = "AUDIOFOCUS_NONE";
                break;
            default:
                name = "UNKNOWN FOCUS CHANGE";
                break;
        }

        return name;
    }

    /**
     * Turns a request or abandon result into a name for logs; it does not affect control flow.
     */
    private static String fromRequestResult(int result) {
        String name;
        switch (result) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                name = "AUDIOFOCUS_REQUEST_FAILED";
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                name = "AUDIOFOCUS_REQUEST_GRANTED";
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                name = "AUDIOFOCUS_REQUEST_DELAYED";
                break;
            default:
                name = "AUDIOFOCUS_REQUEST_UNKNOWN";
                break;
        }

        return name;
    }

    /**
     * Play and pause both fire the same click callback, so the listener gets one toggle-style
     * event whichever the system sent; nothing here changes the session's paused state set in
     * ensureMediaSession.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPause() {
            log("onPause@" + Thread.currentThread().getName());
            if (mediaButtonListener != null) {
                mediaButtonListener.onMediaButtonClick();
            }
        }

        @Override
        public void onPlay() {
            log("onPlay@" + Thread.currentThread().getName());
            if (mediaButtonListener != null) {
                mediaButtonListener.onMediaButtonClick();
            }
        }
    };

    /**
     * Can be called repeatedly: the session and player are built only while null, but
     * setActive(true) and the focus request run on every call.
     */
    private void ensureMediaSession() {
        if (mMediaSessionCompat == null) {
            MediaSessionCompat sessionCompat = new MediaSessionCompat(mContext, "One-Click-Player");
            MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "-")
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "One-Click")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Translator")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, PLAYBACK_DURATION).build();
            // Starts the session paused at position 0 with the ACTIONS set enabled; the callback
            // depends on onPlay and onPause being dispatched.
            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder().setActions(ACTIONS)
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, PLAYBACK_SPEED).build();
            sessionCompat.setMetadata(metadataCompat);
            sessionCompat.setPlaybackState(playbackState);
            sessionCompat.setCallback(mediaSessionCallback);
            mMediaSessionCompat = sessionCompat;
        }
        mMediaSessionCompat.setActive(true);
        int r = requestAudioFocus();
        log("ensureMediaSession -> requestAudioFocus: " + fromRequestResult(r));
        if (mPlayer == null) {
            // The clip starts only when the player is first created, so repeated onStart calls do
            // not restart it; its completion is only logged.
            mPlayer = MediaPlayer.create(mContext, R.raw.ss);
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(PLAYBACK_SPEED));
            mPlayer.setOnCompletionListener(mp -> log("onCompletion"));
            mPlayer.start();
        }
    }

    /**
     * Tears down the session, then the player, then focus; each step checks for null, so calling
     * it without a prior ensureMediaSession only reaches the focus step.
     */
    private void releaseMediaSession() {
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.setActive(false);
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        int r = abandonAudioFocus();
        log("releaseMediaSession -> abandonAudioFocusRequest, result: " + fromRequestResult(r));
    }

    /**
     * Requests full, non-transient focus with voice-communication and speech attributes; the same
     * request object must later be passed to abandon, which is why it is kept in mRequest.
     */
    private int requestAudioFocus() {
        if (mRequest == null) {
            mRequest = new AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributesCompat.Builder()
                            .setUsage(AudioAttributesCompat.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                            .build()).setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                    .build();
        }
        return AudioManagerCompat.requestAudioFocus(mAudioManager, mRequest);
    }

    public void onStart() {
        log("onStart");
        ensureMediaSession();
    }

    public void onStop() {
        log("onStop");
        releaseMediaSession();
    }

    /**
     * Handle of the running title update; the success and error callbacks both reset it to null.
     */
    private Disposable prevSessionUpdateDisposable = null;

    /**
     * 简单更新MediaSession的标题、艺术家和专辑
     * @param title 要修改的title, 如果太长会分段依次显示
     */
    public void simpleUpdateMediaSessionData(String title, String artist, String album) {
        // Cancels any update still running before starting a new one, so only the latest title's
        // segments get published.
        if (prevSessionUpdateDisposable != null && !prevSessionUpdateDisposable.isDisposed()) {
            prevSessionUpdateDisposable.dispose();
        }
        prevSessionUpdateDisposable = Single.create(emitter -> {
            log("simpleUpdateMediaSessionData title:" + title + ", artist:" + artist + ", album:" + album);
            List<String> titleSegments = new ArrayList<>();
            // A null title throws here and fails the Single, whose error handler only clears the
            // handle; an empty title yields no segments and leaves the metadata unchanged.
            int len = title.length();
            // 第一段最多64个字符，后续段以"+>"开头，最多62个字符
            boolean isFirstSegment = true;
            int start = 0;
            // For a 150-character title: 64 characters, then "+>" plus 62, then "+>" plus the
            // remaining 24, giving three segments.
            while (len > 0) {
                int size = Math.min(len, isFirstSegment ? 64 : 62);
                titleSegments.add((isFirstSegment ? "" : "+>") + title.substring(start, start + size));
                start += size;
                len -= size;
                isFirstSegment = false;
            }
            boolean isFirst = true;
            for (String titleStr : titleSegments) {
                if (!isFirst) {
                    try {
                        // Spaces the segments 500 ms apart, so each stays visible before the next
                        // replaces it. A newer title's update disposes this one, which interrupts
                        // the sleep: the remaining segments are dropped.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                isFirst = false;
                log("simpleUpdateMediaSessionData titleStr:" + titleStr);
                // Empty values are replaced with a single space before they are published.
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, TextUtils.isEmpty(titleStr) ? " " : titleStr)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, TextUtils.isEmpty(artist) ? " " : artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, TextUtils.isEmpty(album) ? " " : album);
                MediaMetadataCompat mediaMetadataCompat = builder.build();
                // With no session the segments are still iterated and timed, but nothing is
                // published; the disposed check stops a cancelled update between segments.
                if (mMediaSessionCompat != null) {
                    if (emitter.isDisposed()) {
                        break;
                    }
                    mMediaSessionCompat.setMetadata(mediaMetadataCompat);
                }
            }
            // Emits the full segment list even when the loop broke early.
            emitter.onSuccess(titleSegments);
        }).subscribeOn(Schedulers.io())
                .subscribe(res -> prevSessionUpdateDisposable = null, e -> prevSessionUpdateDisposable = null);
    }

    /**
     * 开始接受经过MediaSession之后被分发的事件
     */
    public void startAcceptMediaEvent(MediaButtonListener mediaButtonListener) {
        // Only stores the listener, replacing any earlier one; the session that delivers events is
        // created by onStart.
        log("startAcceptMediaEvent");
        this.mediaButtonListener = mediaButtonListener;
    }

    /**
     * 停止接受经过MediaSession之后被分发的事件
     */
    public void stopAcceptMediaEvent() {
        log("stopAcceptMediaEvent");
        this.mediaButtonListener = null;
        // Also releases the session, player and focus, so onStart must run again before events
        // arrive.
        releaseMediaSession();

    }

    public interface MediaButtonListener {
        void onMediaButtonClick();
    }
}
