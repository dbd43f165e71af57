/*
 * Shows a list of help videos in Chinese or English and opens the player screen for the one the
 * user taps. refreshVideos rebuilds the shared videos list for a locale and notifies VideoAdapter,
 * whose view holders read that list by position. Each VideoItem reads its duration once, when it
 * is built, through getDuration. The player screen writes the real duration back through
 * saveDuration, and onActivityResult rebuilds the list so the new value shows. initView creates
 * the adapter before its first refreshVideos call, which notifies that adapter.
 */
package link.zhidou.free.talk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.ActivityCardUsageHelpVideoListBinding;
import link.zhidou.free.talk.databinding.ActivityCardUsageHelpVideoListItemBinding;
import link.zhidou.zdlibrary.locale.SysLocale;
import link.zhidou.zdlibrary.pref.SPUtils;
import link.zhidou.zdlibrary.string.StringUtil;
import link.zhidou.zdwidget.popup.ItemOptListPopup;

public class CardUsageHelpVideoListActivity extends BaseActivity<ActivityCardUsageHelpVideoListBinding> {
    /**
     * Each URL is both the address that is played and the preferences key under which that video's
     * measured duration is stored.
     */
    public static final String VIDEO_URL_AUDIO_TRANSCRIPTION_ZH = "https://videos.example/help/Audio-transcription-zh.mp4";
    public static final String VIDEO_URL_REAL_TIME_TRANSCRIPTION_ZH = "https://videos.example/help/Real-time-transcription-zh.mp4";
    public static final String VIDEO_URL_CROSS_APPLICATION_ZH = "https://videos.example/help/Cross-application-zh.mp4";
    public static final String VIDEO_URL_VIDEO_CALL_ZH = "https://videos.example/help/Video-call-zh.mp4";
    public static final String VIDEO_URL_AUDIO_TRANSCRIPTION_EN = "https://videos.example/help/Audio-transcription-en.mp4";
    public static final String VIDEO_URL_REAL_TIME_TRANSCRIPTION_EN = "https://videos.example/help/Real-time-transcription-en.mp4";
    public static final String VIDEO_URL_CROSS_APPLICATION_EN = "https://videos.example/help/Cross-application-en.mp4";
    public static final String VIDEO_URL_VIDEO_CALL_EN = "https://videos.example/help/Video-call-en.mp4";
    /**
     * Backing list for the adapter, cleared and refilled in place by refreshVideos, so the adapter
     * keeps the same reference throughout.
     */
    public final List<VideoItem> videos = new ArrayList<>();
    public VideoAdapter adapter;
    /**
     * Locale currently shown, set only by refreshVideos and read again by the language popup and
     * by onActivityResult to rebuild the same language.
     */
    public SysLocale locale;

    // Stored duration in ms, or a built-in default for each known video
    public static long getDuration(String videoUrl) {
        // Checks each known URL in turn, and a saved value wins over the built-in default: the zh
        // audio transcription video shows 67 s until the player stores its real length.
        if (VIDEO_URL_AUDIO_TRANSCRIPTION_ZH.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 67_000L);
        }
        if (VIDEO_URL_REAL_TIME_TRANSCRIPTION_ZH.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 61_000L);
        }
        if (VIDEO_URL_CROSS_APPLICATION_ZH.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 38_000L);
        }
        if (VIDEO_URL_VIDEO_CALL_ZH.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 64_000L);
        }
        if (VIDEO_URL_AUDIO_TRANSCRIPTION_EN.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 65_000L);
        }
        if (VIDEO_URL_REAL_TIME_TRANSCRIPTION_EN.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 55_000L);
        }
        if (VIDEO_URL_CROSS_APPLICATION_EN.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 62_000L);
        }
        if (VIDEO_URL_VIDEO_CALL_EN.equals(videoUrl)) {
            return SPUtils.getLong(MApp.get(), videoUrl, 37_000L);
        }
        // An unknown URL yields 0 without consulting preferences, even if a value was saved under
        // it.
        return 0L;
    }

    public static void saveDuration(String videoUrl, long durationMs) {
        // Drops zero and negative readings, such as the negative placeholder ExoPlayer reports
        // while a duration is unknown, so such a value never overwrites a stored or default
        // length.
        if (durationMs <= 0) {
            return;
        }
        SPUtils.putLong(MApp.get(), videoUrl, durationMs);
    }

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, CardUsageHelpVideoListActivity.class));
    }

    /**
     * Any locale other than zh falls into the English branch. Durations are fixed when each
     * VideoItem is built, so calling this again is how newly saved durations reach the screen.
     */
    public final void refreshVideos(SysLocale sysLocale) {
        this.locale = sysLocale;
        videos.clear();
        if (SysLocale.zh.equals(sysLocale)) {
            mBinding.tvLang.setText("\u4e2d\u6587");
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "\u5f55\u97f3\u8f6c\u5199",
                    VIDEO_URL_AUDIO_TRANSCRIPTION_ZH));
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "\u5b9e\u65f6\u8f6c\u5199",
                    VIDEO_URL_REAL_TIME_TRANSCRIPTION_ZH));
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "\u8de8\u5e94\u7528\u7ffb\u8bd1",
                    VIDEO_URL_CROSS_APPLICATION_ZH));
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "\u97f3\u89c6\u9891\u901a\u8bdd\u7ffb\u8bd1",
                    VIDEO_URL_VIDEO_CALL_ZH));
        } else {
            mBinding.tvLang.setText("English");
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "Transcribe",
                    VIDEO_URL_AUDIO_TRANSCRIPTION_EN));
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "Real-time transcription",
                    VIDEO_URL_REAL_TIME_TRANSCRIPTION_EN));
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "Cross-application",
                    VIDEO_URL_CROSS_APPLICATION_EN));
            videos.add(new VideoItem(R.mipmap.activity_card_usage_help_video_cover,
                    "Audio/Video Call Translation",
                    VIDEO_URL_VIDEO_CALL_EN));
        }
        // The list was mutated in place, so the adapter must be told to rebind every row.
        adapter.notifyDataSetChanged();
    }

    public final void showLanguagePopup() {
        int widthSize = getResources().getDimensionPixelSize(R.dimen.dp_110);
        ItemOptListPopup popup = new ItemOptListPopup(this, widthSize, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setBackground(R.drawable.common_white_shape);

        // The entry for the current locale uses the theme colour and the other uses grey; a locale
        // that is neither zh nor en leaves both grey.
        ItemOptListPopup.Entry zh = new ItemOptListPopup.Entry(SysLocale.zh, "\u4e2d\u6587", -1, Gravity.CENTER, locale.equals(SysLocale.zh) ? R.color.text_color_theme : R.color.text_color_grey, -1);
        ItemOptListPopup.Entry en = new ItemOptListPopup.Entry(SysLocale.en, "English", -1, Gravity.CENTER, locale.equals(SysLocale.en) ? R.color.text_color_theme : R.color.text_color_grey, -1);

        popup.setData(zh, en)
                .setOnItemClickListener((itemOptMenuPopupWindow, position, entry) -> {
                    // feedbackObj carries the SysLocale passed as each entry's first argument, so
                    // this cast holds for both entries.
                    refreshVideos((SysLocale) entry.feedbackObj);
                    return false;
                }).setBackgroundAlpha(0.7f).showAsDropDown(mBinding.vActionBar.mBinding.flytSettings);
    }

    @Override
    public void initView() {
        coloredStatus(getResources().getColor(R.color.bg_subpage), true);

        // The adapter is assigned here, before refreshVideos runs below, because refreshVideos
        // calls notifyDataSetChanged on it.
        mBinding.rvContent.setAdapter(adapter = new VideoAdapter());
        mBinding.rvContent.setLayoutManager(new LinearLayoutManager(this));

        mBinding.vActionBar.setOnSettingsClickListener(v -> showLanguagePopup());

        // 根据当前系统语言切换
        refreshVideos(SysLocale.getResourceLocale(MApp.get()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code, including a plain back press, re-reading durations
        // the player may have saved while keeping the chosen language.
        refreshVideos(locale);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
    }

    /**
     * Data for one row. duration is in milliseconds and taken from getDuration at construction, so
     * later saves show only once a new item is built.
     */
    public static class VideoItem {
        public int iconRes;
        public String title;
        public String url;
        public long duration;

        public VideoItem(int iconRes, String title, String url) {
            this.iconRes = iconRes;
            this.title = title;
            this.duration = CardUsageHelpVideoListActivity.getDuration(url);
            this.url = url;
        }
    }

    /**
     * Binds rows straight from the activity's videos list, so its count and contents follow that
     * list.
     */
    public class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
        @NonNull
        @Override
        public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_card_usage_help_video_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
            holder.bindData(position);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ActivityCardUsageHelpVideoListItemBinding binding;
        public VideoItem item;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            binding = ActivityCardUsageHelpVideoListItemBinding.bind(itemView);
            // The holder handles its own clicks, acting on whichever item it was last bound to.
            itemView.setOnClickListener(this);
        }

        private void bindData(int position) {
            this.item = videos.get(position);
            binding.ivContent.setImageResource(item.iconRes);
            binding.tvTitle.setText(item.title);
            // Converts milliseconds to whole seconds before formatting, dropping any remainder:
            // 67_000 becomes 67.
            binding.tvDuration.setText(StringUtil.getTimeStr((int) (item.duration / 1000)));
        }

        @Override
        public void onClick(View v) {
            // Opens the player with request code 0x01, so onActivityResult fires on return and
            // refreshes the durations.
            CardUsageHelpVideoPlayerActivity.startPlayer(CardUsageHelpVideoListActivity.this, item.title, item.url, 0x01);
        }
    }
}
