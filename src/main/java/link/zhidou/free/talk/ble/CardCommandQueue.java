package link.zhidou.free.talk.ble;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import link.zhidou.zdlibrary.bean.KeyValue;

/**
 * 卡片录音机的命令队列：一次运行一条命令链，其余按加入顺序排队。
 * <p>
 * 链上的每条命令按条件（回复或通知的字节模式）跳到下一条命令，null 结束该链。模式从帧的命令字节
 * ([3]) 开始比较：卡片会立即应答的命令（CardRecorderCommand.cmdHasResponse）其后是序号 ([4])，
 * 再后是数据 ([5]..)；卡片主动上报的通知没有序号可比，命令字节后直接是数据。只写命令字节的模式匹配
 * 该命令的任何帧。
 */
public class CardCommandQueue {

    static final long DEFAULT_RESPONSE_TIMEOUT = 3000L;

    /** 排队中的命令链（链头） */
    private final LinkedList<Command> mChains = new LinkedList<>();
    /** 正在运行的链的当前命令 */
    private Command mCurrent;
    private boolean mSent;
    private int mSendCount;
    private long mSendAt;
    private long mDeadline;

    public synchronized void addCommand(Command command) {
        if (command != null) {
            mChains.add(command);
        }
    }

    public synchronized boolean hasCommandOfName(String name) {
        if (mCurrent != null && mCurrent.name.equals(name)) {
            return true;
        }
        for (Command chain : mChains) {
            if (chain.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clearCommandOfName(String name) {
        Iterator<Command> it = mChains.iterator();
        while (it.hasNext()) {
            if (it.next().name.equals(name)) {
                it.remove();
            }
        }
        if (mCurrent != null && mCurrent.name.equals(name)) {
            mCurrent = null;
        }
    }

    /**
     * @return -1 when nothing is to be sent, 0 when nextCommand() has a frame now, otherwise the ms
     * to wait (for the send delay or the reply)
     */
    public synchronized long nextCommandDelay() {
        long now = SystemClock.uptimeMillis();
        while (true) {
            if (mCurrent == null) {
                if (mChains.isEmpty()) {
                    return -1;
                }
                enter(mChains.poll(), now);
            }
            if (!mSent) {
                return Math.max(0, mSendAt - now);
            }
            if (now < mDeadline) {
                return mDeadline - now;
            }
            // 应答超时：还有重试次数就重发，否则结束这条链
            if (mSendCount <= mCurrent.retryCount) {
                mSent = false;
                mSendAt = now;
                return 0;
            }
            Command out = mCurrent;
            mCurrent = null;
            if (out.callback != null) {
                out.callback.onRetryOut(out);
            }
        }
    }

    /**
     * @return the name and frame of the command due now, or null
     */
    public synchronized KeyValue<String, byte[]> nextCommand() {
        long now = SystemClock.uptimeMillis();
        if (mCurrent == null || mSent || now < mSendAt) {
            return null;
        }
        mSent = true;
        mSendCount++;
        mDeadline = now + mCurrent.responseTimeout;
        return new KeyValue<>(mCurrent.name, mCurrent.cmd);
    }

    /**
     * A frame from the card: the first matching condition of the current command moves the chain
     * on; a timeout-delay match extends the wait; a reply to the current command that matches
     * nothing takes the default next, where one was set.
     */
    public synchronized void onResponse(byte[] frame) {
        Command current = mCurrent;
        if (current == null || frame == null || frame.length < 6 || frame[0] != CardRecorderCommand.HEAD_CMD) {
            return;
        }
        for (int i = 0; i < current.conditions.size(); i++) {
            if (matches(current.conditions.get(i), frame)) {
                moveTo(current.nexts.get(i));
                return;
            }
        }
        for (byte[][] condition : current.timeoutDelays) {
            if (matches(condition, frame)) {
                mDeadline = SystemClock.uptimeMillis() + current.responseTimeout;
                return;
            }
        }
        if (current.hasDefaultNext && frame[3] == current.cmd[3] && frame[4] == current.cmd[4]) {
            moveTo(current.defaultNext);
        }
    }

    private void moveTo(Command next) {
        if (next == null) {
            mCurrent = null;
        } else {
            enter(next, SystemClock.uptimeMillis());
        }
    }

    private void enter(Command command, long now) {
        mCurrent = command;
        mSent = false;
        mSendCount = 0;
        mSendAt = now + command.sendDelay;
    }

    static boolean matches(byte[][] condition, byte[] frame) {
        for (byte[] pattern : condition) {
            if (matches(pattern, frame)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(byte[] pattern, byte[] frame) {
        if (pattern.length == 0 || frame[3] != pattern[0]) {
            return false;
        }
        int offset = CardRecorderCommand.cmdHasResponse(pattern[0]) ? 3 : 4;
        for (int i = 1; i < pattern.length; i++) {
            int idx = offset + i;
            // 帧尾 0x6A 不参与比较
            if (idx >= frame.length - 1 || frame[idx] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    public interface CommandStatusChangedCallback {
        /**
         * The command got no reply after all its retries; its chain has ended.
         */
        void onRetryOut(Command command);
    }

    public static class Command {
        public final String name;
        public final byte[] cmd;
        int retryCount = 0;
        long sendDelay = 0;
        long responseTimeout = DEFAULT_RESPONSE_TIMEOUT;
        final List<byte[][]> conditions = new ArrayList<>();
        final List<Command> nexts = new ArrayList<>();
        final List<byte[][]> timeoutDelays = new ArrayList<>();
        Command defaultNext;
        boolean hasDefaultNext;
        CommandStatusChangedCallback callback;

        public Command(String name, byte[] cmd) {
            this.name = name;
            this.cmd = cmd;
        }

        /** Resends after a reply timeout before the chain gives up. */
        public Command retryCount(int count) {
            this.retryCount = count;
            return this;
        }

        /** Wait before the first send, in ms. */
        public Command sendDelay(long delay) {
            this.sendDelay = delay;
            return this;
        }

        /** How long a reply may take, in ms. */
        public Command responseTimeout(long timeout) {
            this.responseTimeout = timeout;
            return this;
        }

        public Command addConditionNext(byte[][] condition, Command next) {
            conditions.add(condition);
            nexts.add(next);
            return this;
        }

        /** Frames that show the card is still answering: each one restarts the reply timeout. */
        public Command addConditionTimeoutDelay(byte[][] condition) {
            timeoutDelays.add(condition);
            return this;
        }

        public Command setDefaultNext(Command next) {
            this.defaultNext = next;
            this.hasDefaultNext = true;
            return this;
        }

        public void setCallback(CommandStatusChangedCallback callback) {
            this.callback = callback;
        }
    }
}
