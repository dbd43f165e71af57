/*
 * Drives the card's recorder from four buttons and shows whether it is recording, paused or idle.
 * Each button calls the matching command on the CardManager singleton. The screen registers itself
 * as a status listener in initView and unregisters in release. Every notify or connection change
 * re-reads the manager's record status and relabels the view on the UI thread.
 */
package link.zhidou.free.talk.ui.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import link.zhidou.free.talk.R;
import link.zhidou.free.talk.base.BaseActivity;
import link.zhidou.free.talk.ble.CardManager;
import link.zhidou.free.talk.ble.CardRecorderCommand;
import link.zhidou.free.talk.databinding.ActivityCardRecordBinding;
import link.zhidou.free.talk.ui.activity.convert.SttConvertHistoryActivity;

/**
 * The recording screen: starts, pauses, stops and splits the card's recording and shows its record
 * state; it leads to the transcription history.
 */
public class CardRecordActivity extends BaseActivity<ActivityCardRecordBinding>
        implements CardManager.OnCardStatusChangedListener {

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, CardRecordActivity.class));
    }

    /**
     * The click lambdas capture the manager once; it is the same singleton that release later
     * unregisters from.
     */
    @Override
    public void initView() {
        coloredStatus(ContextCompat.getColor(this, R.color.bg_subpage), true);
        CardManager card = CardManager.getInstance();
        mBinding.tvStart.setOnClickListener(v -> card.startRecord());
        mBinding.tvPause.setOnClickListener(v -> card.pauseRecord());
        mBinding.tvStop.setOnClickListener(v -> card.stopRecord());
        mBinding.tvCut.setOnClickListener(v -> card.cutRecord());
        mBinding.tvConvertHistory.setOnClickListener(v -> SttConvertHistoryActivity.startSelf(this));
        card.addListener(this);
    }

    /**
     * Unregisters before the base teardown so the singleton manager keeps no reference to this
     * finished screen and stops calling into its views.
     */
    @Override
    public void release() {
        CardManager.getInstance().removeListener(this);
        super.release();
    }

    /**
     * The frame's bytes are ignored: any notify is only a cue to re-read the manager's status.
     */
    @Override
    public void onCardNotify(BluetoothDevice device, CardManager manager, byte[] data, byte[] realData) {
        runOnUiThread(this::showRecordStatus);
    }

    @Override
    public void onConnectStatusChanged(CardManager manager, boolean connected, BluetoothDevice device) {
        // A connection change can alter the record state too, so it takes the same path.
        // runOnUiThread runs the update at once on the main thread and posts it otherwise.
        runOnUiThread(this::showRecordStatus);
    }

    private void showRecordStatus() {
        int recordStatus = CardManager.getInstance().status.recordStatus;
        // RECORD_STATUS_RECORDING maps to the recording text and RECORD_STATUS_PAUSED to the
        // paused text. Any other value, including one not yet reported, maps to idle.
        mBinding.tvRecordStatus.setText(recordStatus == CardRecorderCommand.RECORD_STATUS_RECORDING ? R.string.card_record_recording
                : recordStatus == CardRecorderCommand.RECORD_STATUS_PAUSED ? R.string.common_paused : R.string.card_record_idle);
    }
}
