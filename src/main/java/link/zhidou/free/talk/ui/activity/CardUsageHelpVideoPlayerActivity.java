/*
 * Plays one help video whose URL and title come from the launch intent, using an ExoPlayer
 * attached to the layout's player view. Whenever playback reaches the ready state, the player's
 * duration is written back through CardUsageHelpVideoListActivity.saveDuration, which the list
 * screen re-reads when this activity returns.
 */
package link.zhidou.free.talk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.databinding.ActivityCardUsageHelpVideoPlayerBinding;

public class CardUsageHelpVideoPlayerActivity extends BaseActivity<ActivityCardUsageHelpVideoPlayerBinding> {
    public Player player;

    public static void startPlayer(Activity activity, String title, String videoUrl, int requestCode) {
        Intent intent = new Intent(activity, CardUsageHelpVideoPlayerActivity.class);
        // These extra keys must match the ones read back in initView.
        intent.putExtra("title", title);
        intent.putExtra("url", videoUrl);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void initView() {
        coloredStatus(Color.BLACK, false);

        String videoUrl = getIntent().getStringExtra("url");
        mBinding.vActionBar.setTitle(getIntent().getStringExtra("title"));

        player = new ExoPlayer.Builder(this).build();
        mBinding.vPlayer.setPlayer(player);
        // Stores the duration once known, so the list shows it on the way back.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Ready can be reached again after buffering or seeking, and each time the same
                // duration is saved again.
                if (playbackState == Player.STATE_READY) {
                    CardUsageHelpVideoListActivity.saveDuration(videoUrl, player.getDuration());
                }
            }
        });
        MediaItem mediaItem = MediaItem.fromUri(videoUrl);
        // Set the media item to be played.
        player.setMediaItem(mediaItem);
        // Prepare the player.
        player.prepare();
    }

    @Override
    public void release() {
        super.release();
        // Frees the player created in initView, after the base class's own release steps.
        player.release();
    }
}
