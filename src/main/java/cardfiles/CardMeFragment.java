/*
 * Builds the "me" screen: it wires each menu row to the activity it opens, shows the app version,
 * styles the register prompt, and refreshes login and subscription state on start and whenever the
 * tab is selected. updateLoginState reads the login status from DataManager. When the user is
 * logged in, it fetches the subscription level, downloads and caches a rounded avatar if it is not
 * cached yet, and then updates the VIP card and avatar in onSuccess. openLoginPage picks the login
 * or login-info screen using the same login check.
 */
package cardfiles;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;

import link.zhidou.appdata.DataManager;
import link.zhidou.appdata.bean.LoginConfig;
import link.zhidou.appdata.bean.SubscriptionsResp2;
import link.zhidou.free.talk.base.BaseHomeFragment;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.databinding.FragmentCardMeBinding;
import link.zhidou.free.talk.ui.activity.AboutActivity;
import link.zhidou.free.talk.ui.activity.CallLogActivity;
import link.zhidou.free.talk.ui.activity.CardCheckInPcActivity;
import link.zhidou.free.talk.ui.activity.CardDecodeAudioInPcActivity;
import link.zhidou.free.talk.ui.activity.CardSubscriptionRechargeDouVoiceActivity;
import link.zhidou.free.talk.ui.activity.CardUsageHelpActivity;
import link.zhidou.free.talk.ui.activity.LoginActivity;
import link.zhidou.free.talk.ui.activity.LoginInfoActivity;
import link.zhidou.free.talk.ui.activity.OfflineManagerActivity;
import link.zhidou.free.talk.ui.activity.RealtimeTransLogActivity;
import link.zhidou.free.talk.ui.activity.RechargeHistoryActivity;
import link.zhidou.free.talk.ui.activity.convert.SttConvertUseHistoryActivity;
import link.zhidou.voice.R;
import link.zhidou.zdlibrary.bitmap.BitmapUtil;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class CardMeFragment extends BaseHomeFragment<FragmentCardMeBinding> {
    /**
     * Request code passed to LoginActivity.startForResult when the login row is tapped while
     * logged out.
     */
    public final int requestLoginCode = 111;
    /**
     * Request code passed to LoginInfoActivity.startForResult when the login row is tapped while
     * logged in.
     */
    public final int requestLoginInfoCode = 110;

    @Override
    public void initView(View view) {
        try {
            // The version name becomes the about row's subtitle; any lookup failure is only logged
            // and the subtitle keeps its layout value.
            PackageInfo pInfo = MApp.get().getPackageManager().getPackageInfo(MApp.get().getPackageName(), 0);
            mBinding.tvAbout.mBinding.tvSubTitle.setText(pInfo.versionName);
        } catch (Exception e) {
            loge(e);
        }
        mBinding.tvLogin.setOnClickListener(view1 -> openLoginPage());
        // The VIP card opens the recharge screen filtered to the translation subscription
        // category.
        mBinding.clytVip.setOnClickListener(view1 -> CardSubscriptionRechargeDouVoiceActivity.startSelf(requireContext(), DataManager.SubscriptionType.TRANS_SUBSCRIBE.category));
        mBinding.tvConvertHistory.setOnClickListener(view1 -> SttConvertUseHistoryActivity.startSelf(requireActivity()));
        mBinding.tvCallHistory.setOnClickListener(view1 -> CallLogActivity.startSelf(requireActivity()));
        mBinding.tvRealtimeTranscribeHistory.setOnClickListener(view1 -> RealtimeTransLogActivity.startSelf(requireActivity()));
        mBinding.tvOfflineManager.setOnClickListener(view1 -> OfflineManagerActivity.startSelf(requireActivity()));
        mBinding.tvRechargeDetails.setOnClickListener(view1 -> RechargeHistoryActivity.startSelf(requireActivity()));
        mBinding.tvAbout.setOnClickListener(view1 -> AboutActivity.startSelf(requireActivity()));
        mBinding.tvCheckInPC.setOnClickListener(view1 -> CardCheckInPcActivity.startSelf(requireActivity()));
        mBinding.tvDecodeAudioFileInPC.setOnClickListener(view1 -> CardDecodeAudioInPcActivity.startSelf(requireActivity()));
        mBinding.tvUsageHelp.setOnClickListener(view1 -> CardUsageHelpActivity.startSelf(requireActivity()));

        //设置未注册时提示语小标题颜色和加粗
        String prompt1 = getResources().getString(R.string.register_prompt_1);
        String prompt2 = getResources().getString(R.string.register_prompt_2);
        String prompt3 = getResources().getString(R.string.register_prompt_3);
        // The spans below start at the end of prompt1 and run to the end of the whole text, so
        // prompt2 and prompt3 are both styled; e.g. with lengths 10, 8 and 7 the styled range is
        // 10..25.
        SpannableStringBuilder ssb = new SpannableStringBuilder(prompt1 + prompt2 + prompt3);
        // When prompt2 is empty, no span is applied and the whole text stays plain, even if
        // prompt3 has content.
        if (!TextUtils.isEmpty(prompt2)) {
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#533AF6")), prompt1.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(1.05f), prompt1.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), prompt1.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mBinding.tvRegisterPromptContent.setText(ssb);
        //点击未注册提示文字跳转到登录界面
        mBinding.tvRegisterPrompt.setOnClickListener(view1 -> LoginActivity.startSelf(getContext()));

        // Hides the offline manager row even though its click listener is set above.
        mBinding.tvOfflineManager.setVisibility(View.GONE);
    }

    @Override
    public void onSelectStateChanged(boolean selected) {
        super.onSelectStateChanged(selected);
        if (selected) {
            // Selecting the tab re-reads the login state, and the register prompt is hidden on
            // every selection whether or not the user is logged in.
            updateLoginState();

            //选中时隐藏注册提示
            mBinding.clytRegisterPrompt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing in onStart makes the screen show the new state on return from the login or
        // recharge screens.
        updateLoginState();
    }

    public final void updateLoginState() {
        // The logged-out branch resets the VIP card to the non-subscriber look synchronously,
        // without any network call.
        if (!DataManager.from(MApp.get()).isLoggedIn()) {
            mBinding.tvLogin.setLeftImg(R.mipmap.fragment_card_me_login);
            mBinding.tvLogin.setText(R.string.common_login);
            mBinding.tvBuy.setVisibility(View.VISIBLE);
            mBinding.ivVipLevel.setVisibility(View.GONE);
            // White, matching the colour set for non-subscribers in onSuccess.
            mBinding.tvVip.setTextColor(Color.WHITE);
            mBinding.tvVip.setLeftImg(R.mipmap.framgent_me_vip);
            mBinding.tvVip.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), 0, 0, 0);
            mBinding.clytVip.setBackgroundResource(R.mipmap.frament_me_vip0_bg);
            mBinding.tvVipDetails.setVisibility(View.GONE);
        } else {
            // The register prompt is hidden only here and on tab selection; the logged-out branch
            // never shows it again.
            mBinding.clytRegisterPrompt.setVisibility(View.GONE);
            mBinding.tvLogin.setLeftImg(R.mipmap.fragment_me_login_logged);
            mBinding.tvLogin.setText(DataManager.from(MApp.get()).loginCache().getDisplayName());
            LoginConfig loginConfig = DataManager.from(MApp.get()).loginCache();
            // A null or empty avatar becomes "", and that value makes the download step below skip
            // itself.
            String imgUrl = TextUtils.isEmpty(loginConfig.userRespVO.avatar) ? "" : loginConfig.userRespVO.avatar;
            // The cache file is named by the URL's hash, so the same avatar URL reuses one file
            // and a changed URL leads to a fresh download.
            File saveFile = new File(MApp.get().getExternalCacheDir(), imgUrl.hashCode() + ".png");
            // Subscriptions are fetched first; the avatar download is chained after them, so it
            // only runs if that fetch succeeds.
            DataManager.from(MApp.get()).subscriptions2().flatMap((resp) -> {
                // With no URL or an already cached file, the response passes through without a
                // download.
                if (TextUtils.isEmpty(imgUrl) || saveFile.exists()) {
                    return Single.just(resp);
                }
                // The download failure path is only logged, and the response is still emitted so
                // the VIP card updates regardless.
                return Single.<SubscriptionsResp2>create((emitter) -> {
                    try {
                        URL url = new URL(imgUrl);
                        Bitmap bitmap;
                        try (InputStream in = url.openConnection().getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        // Rounding happens before saving, so the cached PNG is already rounded
                        // when it is loaded later.
                        bitmap = BitmapUtil.toRoundRectBitmap(bitmap);
                        try (FileOutputStream out = new FileOutputStream(saveFile)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    } catch (Exception e) {
                        loge("get avatar failed : ", e);
                    }
                    emitter.onSuccess(resp);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(throwable -> Single.just(resp));
            }).subscribe(new SingleObserver<SubscriptionsResp2>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    // The subscription is handed to addDisposable from the base fragment.
                    addDisposable(disposable);
                }

                @Override
                public void onSuccess(SubscriptionsResp2 subscriptionsResp) {
                    // A level of zero or below counts as no subscription: the buy label shows and
                    // the level badge hides.
                    mBinding.tvBuy.setVisibility(subscriptionsResp.level <= 0 ? View.VISIBLE : View.GONE);
                    mBinding.ivVipLevel.setVisibility(subscriptionsResp.level > 0 ? View.VISIBLE : View.GONE);
                    // Levels of 3 or more map to supreme, 2 to advanced, and anything else to
                    // basic. At level 0 the basic image is set, but the badge is hidden by the
                    // line above.
                    mBinding.ivVipLevel.setImageResource(subscriptionsResp.level >= 3 ? R.mipmap.activity_card_recharege_vip_supreme :
                            subscriptionsResp.level == 2 ? R.mipmap.activity_card_recharege_vip_advanced :
                                    R.mipmap.activity_card_recharege_vip_basic);
                    mBinding.tvVip.setTextColor(subscriptionsResp.level > 0 ? Color.parseColor("#0C0065") : Color.WHITE);
                    // Subscribers get no left icon and no left padding; non-subscribers get the
                    // same icon and padding as the logged-out branch.
                    mBinding.tvVip.setLeftImg(subscriptionsResp.level > 0 ? 0 : R.mipmap.framgent_me_vip);
                    mBinding.tvVip.setPadding(subscriptionsResp.level > 0 ? 0 : getResources().getDimensionPixelSize(R.dimen.padding_small), 0, 0, 0);
                    mBinding.clytVip.setBackgroundResource(subscriptionsResp.level > 0 ? R.mipmap.frament_me_vip_bg : R.mipmap.frament_me_vip0_bg);
                    mBinding.tvVipDetails.setVisibility(subscriptionsResp.level > 0 ? View.VISIBLE : View.GONE);
                    // The avatar replaces the logged-in icon only when the cached file exists;
                    // after a failed download the icon set earlier stays.
                    if (saveFile.exists()) {
                        mBinding.tvLogin.setLeftImgDrawable(new BitmapDrawable(getResources(), saveFile.getPath()));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // On a subscription error the VIP card keeps whatever it showed before, and a
                    // cached avatar is not applied either.
                    loge("Subscriptions2 Online err: ", e);
                }
            });
        }
    }

    public final void openLoginPage() {
        // The same isLoggedIn check as updateLoginState decides between the account-info screen
        // and the login screen.
        if (DataManager.from(MApp.get()).isLoggedIn()) {
            LoginInfoActivity.startForResult(this, requestLoginInfoCode);
        } else {
            LoginActivity.startForResult(this, requestLoginCode);
        }

    }

}
