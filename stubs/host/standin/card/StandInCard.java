/*
 * Stand-in for the card voice recorder, the Bluetooth LE device the app drives.
 * It plugs into Robolectric's Bluetooth shadows as a bonded device with the card's GATT services
 * (0xAB00 with AB01..AB04, Device Information 0x180A) and answers every frame the app writes from
 * its own state: mode, record and live-record status, battery, storage, the file list, rename,
 * delete, refresh and reading a file, which it streams as checksummed 0x56 voice frames of
 * 16 kHz wideband Speex (javasound-speex). Its Wi-Fi hotspot, which sends files over TCP, is
 * CardHotspot. Test scope only.
 */
package standin.card;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import link.zhidou.free.talk.ble.DeviceManager;
import link.zhidou.free.talk.utils.Util;

import static link.zhidou.free.talk.ble.CardRecorderCommand.*;
import static org.robolectric.Shadows.shadowOf;

public class StandInCard implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final UUID SERVICE = uuid16(0xAB00);
    public static final UUID WRITE = uuid16(0xAB01);
    public static final UUID NOTIFY = uuid16(0xAB02);
    public static final UUID VOICE_RESPONSE = uuid16(0xAB03);
    public static final UUID VOICE_NOTIFY = uuid16(0xAB04);
    static final UUID CCCD = uuid16(0x2902);
    static final UUID DEVICE_INFO = uuid16(0x180A);
    static final UUID HARDWARE_REVISION = uuid16(0x2A27);
    static final UUID SOFTWARE_REVISION = uuid16(0x2A28);

    static final int SAMPLE_RATE = 16000;
    /** PCM bytes of one 20 ms frame, 16 kHz mono 16 bit */
    public static final int PCM_FRAME_BYTES = 640;
    /** Speex frames per BLE voice frame */
    static final int FRAMES_PER_PACKET = 4;

    /** A recording on the card: its Speex frames as the card stores them. */
    public static class RecFile {
        public final int id;
        public volatile String path;
        final byte[][] frames;

        RecFile(int id, String path, byte[][] frames) {
            this.id = id;
            this.path = path;
            this.frames = frames;
        }

        /** PCM bytes these frames decode to. */
        public int pcmLength() {
            return frames.length * PCM_FRAME_BYTES;
        }
    }

    public final String address;
    public final BluetoothDevice device;
    public final int speexLevel = 6;
    public volatile String hardwareRevision;
    public volatile String softwareRevision = "1.0.3";
    public volatile int mode = MODE_RECORD;
    public volatile int recordStatus = RECORD_STATUS_IDLE;
    public volatile int simuStatus = SIMU_RECORD_STATUS_IDLE;
    /**
     * The charge level starts at a fixed 80 and the charging state at idle, and no code in this
     * class changes either, whereas a real card reports its current battery.
     */
    public volatile int battery = 80;
    public volatile int batteryStatus = BATTERY_STATUS_IDLE;
    public volatile boolean fileResp = true;
    public final long totalSpace = 8L << 30;
    /** The status byte of every voice receive reply (0x5A) the app wrote, in order. */
    public final List<Integer> voiceReplies = Collections.synchronizedList(new ArrayList<>());
    /** Every file the card began to send, in order: "ble /REC/..." or "wifi /REC/...". */
    public final List<String> transfers = Collections.synchronizedList(new ArrayList<>());
    /** The card's Wi-Fi hotspot and its TCP file server (closed until the app opens it). */
    public final CardHotspot hotspot = new CardHotspot(this);

    private final List<RecFile> mFiles = new ArrayList<>();
    private int mNextId = 1;
    private int mSeq = 0;
    private long mRecordStart;
    private long mRecorded;
    private final ScheduledExecutorService mThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInCard");
        t.setDaemon(true);
        return t;
    });
    private volatile Link mLink;
    private Stream mStream;
    private ScheduledFuture<?> mLive;
    private boolean mCorruptNext;

    /**
     * A bonded card named by the first of DeviceManager.KB_DEVICE_NAMES at the given address, known to the default adapter (which
     * is switched on). A hardware revision starting with "w" marks a Wi-Fi capable card.
     */
    public static StandInCard install(String address, String hardwareRevision) {
        StandInCard card = new StandInCard(address, hardwareRevision);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(card.device));
        return card;
    }

    StandInCard(String address, String hardwareRevision) {
        this.address = address;
        this.hardwareRevision = hardwareRevision;
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name());
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this);
    }

    /** The card's serial number, the device an account is bound to. */
    public String serial() {
        return Util.mac2Sn(address);
    }

    /** The card's Bluetooth name, which its hotspot uses as SSID. */
    public String name() {
        return DeviceManager.KB_DEVICE_NAMES[0] + " " + serial().substring(serial().length() - 4);
    }

    // ---- the card's recordings ----

    /** Stores 16 kHz mono 16-bit little-endian PCM as a recording, Speex-encoded. */
    public synchronized RecFile addRecording(String path, byte[] pcm) {
        RecFile file = new RecFile(mNextId++, path, encode(pcm));
        mFiles.add(file);
        return file;
    }

    public synchronized List<RecFile> files() {
        return new ArrayList<>(mFiles);
    }

    public synchronized RecFile file(String path) {
        for (RecFile f : mFiles) {
            if (f.path.equals(path)) {
                return f;
            }
        }
        return null;
    }

    /** The next voice frame goes out with a wrong checksum (once). */
    public synchronized void corruptNextVoiceFrame() {
        mCorruptNext = true;
    }

    /** A tone of the given length as 16 kHz mono PCM. */
    public static byte[] tone(int millis, int hz) {
        int samples = SAMPLE_RATE * millis / 1000;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    private byte[][] encode(byte[] pcm) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(1, speexLevel, SAMPLE_RATE, 1);
        int count = (pcm.length + PCM_FRAME_BYTES - 1) / PCM_FRAME_BYTES;
        byte[][] frames = new byte[count][];
        byte[] block = new byte[PCM_FRAME_BYTES];
        byte[] out = new byte[256];
        for (int i = 0; i < count; i++) {
            Arrays.fill(block, (byte) 0);
            int len = Math.min(PCM_FRAME_BYTES, pcm.length - i * PCM_FRAME_BYTES);
            System.arraycopy(pcm, i * PCM_FRAME_BYTES, block, 0, len);
            encoder.processData(block, 0, PCM_FRAME_BYTES);
            frames[i] = Arrays.copyOf(out, encoder.getProcessedData(out, 0));
        }
        return frames;
    }

    // ---- GATT ----

    /** The app connects: offer the services and accept the link a moment later. */
    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        service.addCharacteristic(characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(characteristic(VOICE_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        service.addCharacteristic(characteristic(VOICE_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hw = characteristic(HARDWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ);
        hw.setValue(hardwareRevision);
        info.addCharacteristic(hw);
        BluetoothGattCharacteristic sw = characteristic(SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ);
        sw.setValue(softwareRevision);
        info.addCharacteristic(sw);
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(service.getCharacteristic(NOTIFY));
        shadow.allowCharacteristicNotification(service.getCharacteristic(VOICE_NOTIFY));
        Link link = new Link(gatt, service, shadow.getGattCallback());
        shadow.setGattCallback(link);
        mThread.schedule(() -> {
            mLink = link;
            shadow.notifyConnection(address);
        }, 50, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** The card's end of one GATT connection: passes the stack's callbacks on to the app. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattService service;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.service = service;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                app.onConnectionStateChange(g, status, newState);
                return;
            }
            // 断开像真实协议栈一样稍后送达，已 close() 的连接不再回调
            mThread.schedule(() -> {
                if (mLink == this) {
                    mLink = null;
                    stopStreaming();
                }
                if (!shadowOf(g).isClosed()) {
                    app.onConnectionStateChange(g, status, newState);
                }
            }, 20, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final UUID uuid = c.getUuid();
            final byte[] value = c.getValue().clone();
            mThread.execute(() -> onWrite(this, uuid, value));
            app.onCharacteristicWrite(g, c, status);
        }

        void send(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }
    }

    // ---- frames (all on the card's thread) ----

    private void onWrite(Link link, UUID uuid, byte[] f) {
        if (link != mLink || f.length < 6 || f[0] != HEAD_CMD) {
            return;
        }
        if (VOICE_RESPONSE.equals(uuid)) {
            if (f[3] == CMD_RESP_VOICE_RECEIVE_STATUS && f.length >= 9) {
                onVoiceReply((f[5] & 0xFF) | (f[6] & 0xFF) << 8, f[7]);
            }
            return;
        }
        byte cmd = f[3];
        byte seq = f[4];
        byte[] data = Arrays.copyOfRange(f, 5, f.length - 1);
        switch (cmd) {
            case CMD_GET_DEVICE_MODE:
                reply(cmd, seq, mode);
                break;
            case CMD_SET_DEVICE_MODE:
                // 正在录音时不离开录音模式；结果以模式通知告知
                if (recordStatus == RECORD_STATUS_IDLE && simuStatus == SIMU_RECORD_STATUS_IDLE && data.length > 0) {
                    mode = data[0];
                    stopStreaming();
                }
                reply(CMD_NOTIFY_DEVICE_MODE, nextSeq(), mode);
                break;
            case CMD_GET_BATTERY_LEVEL:
                reply(cmd, seq, battery);
                break;
            case CMD_GET_BATTERY_STATUS:
                reply(cmd, seq, batteryStatus);
                break;
            case CMD_GET_RECORD_STATUS:
                reply(cmd, seq, recordStatus);
                break;
            case CMD_START_RECORD:
            case CMD_PAUSE_RECORD:
            case CMD_STOP_RECORD:
            case CMD_CUT_RECORD:
                record(cmd, seq);
                break;
            case CMD_GET_SIMU_RECORD_STATUS:
                reply(cmd, seq, simuStatus);
                break;
            case CMD_START_SIMU_RECORD:
            case CMD_STOP_SIMU_RECORD:
                live(cmd, seq);
                break;
            case CMD_GET_STORAGE_INFO:
                storageInfo(seq);
                break;
            case CMD_GET_FILE_STRUCT:
                fileList(seq);
                break;
            case CMD_REFRESH_FILE_STRUCT:
                reply(cmd, seq, mode == MODE_STORAGE ? T_CARD_REFRESH_OK : T_CARD_CHANGED);
                break;
            case CMD_CHANGE_FILE_NAME:
                reply(cmd, seq, rename(data) ? FILE_OPT_SUCCESS : 1);
                break;
            case CMD_DELETE_FILE:
                reply(cmd, seq, delete(new String(data)) ? FILE_OPT_SUCCESS : 1);
                break;
            case CMD_GET_FILE_RESP_CONFIG:
                reply(cmd, seq, fileResp ? FILE_RESP_ENABLE : FILE_RESP_DISABLE);
                break;
            case CMD_SET_FILE_RESP_CONFIG:
                // 设置后报告当前配置
                fileResp = data.length > 0 && data[0] == FILE_RESP_ENABLE;
                reply(CMD_GET_FILE_RESP_CONFIG, seq, fileResp ? FILE_RESP_ENABLE : FILE_RESP_DISABLE);
                break;
            case CMD_READ_RECORD_FILE:
                readFile(seq, new String(data));
                break;
            case CMD_CROSS_APP_STATE:
                reply(cmd, seq, 0, 0);
                break;
            case CMD_OPEN_HOTSPOT:
                reply(cmd, seq, hotspot.open() ? 0 : 1);
                break;
            case CMD_HOTSPOT_FILE_TRANSFER:
                hotspotTransfer(seq, new String(data));
                break;
            case CMD_CLOSE_HOTSPOT:
                hotspot.close();
                reply(cmd, seq, 0);
                break;
            default:
                // heartbeats and the rest need no answer
                break;
        }
    }

    private byte nextSeq() {
        return (byte) mSeq++;
    }

    /** Sends a command frame: 0xEC, length, command, sequence, data, 0x6A. */
    private void reply(byte cmd, byte seq, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        sendFrame(cmd, seq, bytes);
    }

    private void sendFrame(byte cmd, byte seq, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = HEAD_CMD;
        f[1] = (byte) data.length;
        f[2] = (byte) (data.length >> 8);
        f[3] = cmd;
        f[4] = seq;
        System.arraycopy(data, 0, f, 5, data.length);
        f[f.length - 1] = 0x6A;
        Link link = mLink;
        if (link != null) {
            link.send(NOTIFY, f);
        }
    }

    private void record(byte cmd, byte seq) {
        boolean ok = mode == MODE_RECORD && simuStatus == SIMU_RECORD_STATUS_IDLE;
        int before = recordStatus;
        if (ok && cmd == CMD_START_RECORD && before == RECORD_STATUS_IDLE) {
            mRecorded = 0;
            mRecordStart = System.currentTimeMillis();
            recordStatus = RECORD_STATUS_RECORDING;
        } else if (ok && cmd == CMD_PAUSE_RECORD && before != RECORD_STATUS_IDLE) {
            // 暂停与继续
            if (before == RECORD_STATUS_RECORDING) {
                mRecorded += System.currentTimeMillis() - mRecordStart;
                recordStatus = RECORD_STATUS_PAUSED;
            } else {
                mRecordStart = System.currentTimeMillis();
                recordStatus = RECORD_STATUS_RECORDING;
            }
        } else if (ok && (cmd == CMD_STOP_RECORD || cmd == CMD_CUT_RECORD) && before != RECORD_STATUS_IDLE) {
            saveRecording(before);
            if (cmd == CMD_CUT_RECORD) {
                mRecorded = 0;
                mRecordStart = System.currentTimeMillis();
            } else {
                recordStatus = RECORD_STATUS_IDLE;
            }
        } else {
            ok = false;
        }
        reply(cmd, seq, ok ? FILE_OPT_SUCCESS : 1);
        if (recordStatus != before) {
            reply(CMD_NOTIFY_RECORD_STATUS, nextSeq(), recordStatus);
        }
    }

    /** What the microphone heard: a tone as long as the recording ran (at least a second). */
    private void saveRecording(int status) {
        long ms = mRecorded + (status == RECORD_STATUS_RECORDING ? System.currentTimeMillis() - mRecordStart : 0);
        int n;
        synchronized (this) {
            n = mNextId;
        }
        // The saved recording holds a 440 Hz tone, not the sound a real recorder would capture
        // during the session. Its length is the time spent recording, kept between 1 and 10 s, so
        // 300 ms of recording gives 1 s of tone and 25 s gives 10 s. The path uses the id the new
        // file is about to get: after two earlier files it is /REC/REC0003.wav.
        addRecording(String.format("/REC/REC%04d.wav", n), tone((int) Math.max(1000, Math.min(ms, 10_000)), 440));
    }

    private void live(byte cmd, byte seq) {
        int before = simuStatus;
        if (cmd == CMD_START_SIMU_RECORD && mode == MODE_RECORD && recordStatus == RECORD_STATUS_IDLE) {
            simuStatus = SIMU_RECORD_STATUS_RECORDING;
            if (mLive == null) {
                // 每 80 ms 推送一包实时语音
                byte[][] frames = encode(tone(80, 440));
                int[] seg = {0};
                // Live recording sends the same 80 ms tone every 80 ms instead of live microphone
                // sound. That tone is 1280 samples, which is four Speex frames, encoded once. Only
                // the segment number advances; progress stays 0 and no frame is marked final.
                mLive = mThread.scheduleAtFixedRate(() -> sendVoice(voiceFrame(seg[0]++, 0, false, concat(frames))), 80, 80, TimeUnit.MILLISECONDS);
            }
        } else if (cmd == CMD_STOP_SIMU_RECORD) {
            simuStatus = SIMU_RECORD_STATUS_IDLE;
            if (mLive != null) {
                mLive.cancel(false);
                mLive = null;
            }
        }
        reply(cmd, seq, FILE_OPT_SUCCESS);
        if (simuStatus != before) {
            reply(CMD_NOTIFY_SIMU_RECORD_STATUS, nextSeq(), simuStatus);
        }
    }

    private void storageInfo(byte seq) {
        long used = 0;
        for (RecFile f : files()) {
            used += f.frames.length * (long) f.frames[0].length;
        }
        long free = totalSpace / 1024 - used / 1024;
        long total = totalSpace / 1024;
        reply(CMD_GET_STORAGE_INFO, seq, (int) total, (int) (total >> 8), (int) (total >> 16), (int) (total >> 24),
                (int) free, (int) (free >> 8), (int) (free >> 16), (int) (free >> 24));
    }

    /**
     * One entry per file: type, id, "more" flag, progress, path; then the final entry (type
     * unknown, more 0). Outside storage mode the card asks for a refresh instead.
     */
    private void fileList(byte seq) {
        if (mode != MODE_STORAGE) {
            reply(CMD_GET_FILE_STRUCT, seq, T_CARD_REFRESH_ERR_MODE);
            return;
        }
        List<RecFile> files = files();
        for (int i = 0; i < files.size(); i++) {
            RecFile f = files.get(i);
            byte[] path = f.path.getBytes();
            byte[] data = new byte[5 + path.length];
            data[0] = FILE_TYPE_FILE;
            data[1] = (byte) f.id;
            data[2] = (byte) (f.id >> 8);
            data[3] = 1;
            data[4] = (byte) ((i + 1) * 100 / files.size());
            System.arraycopy(path, 0, data, 5, path.length);
            sendFrame(CMD_GET_FILE_STRUCT, seq, data);
        }
        reply(CMD_GET_FILE_STRUCT, seq, FILE_TYPE_UNKNOWN, 0, 0, 0, 100);
    }

    private boolean rename(byte[] data) {
        if (mode != MODE_STORAGE || data.length < 2) {
            return false;
        }
        int len1 = data[0] & 0xFF;
        if (data.length < len1 + 2) {
            return false;
        }
        String from = new String(data, 1, len1);
        String to = new String(data, len1 + 2, data[len1 + 1] & 0xFF);
        RecFile f = file(from);
        if (f == null || file(to) != null) {
            return false;
        }
        f.path = to;
        return true;
    }

    private boolean delete(String path) {
        RecFile f = file(path);
        if (mode != MODE_STORAGE || f == null) {
            return false;
        }
        if (mStream != null && mStream.file == f) {
            stopStreaming();
        }
        synchronized (this) {
            return mFiles.remove(f);
        }
    }

    // ---- reading a file: voice frames on AB04 ----

    /** The Speex data of a file being sent, FRAMES_PER_PACKET frames to a voice frame. */
    class Stream {
        final RecFile file;
        final byte[][] packets;
        int next = 0;

        Stream(RecFile file) {
            this.file = file;
            int count = (file.frames.length + FRAMES_PER_PACKET - 1) / FRAMES_PER_PACKET;
            packets = new byte[count][];
            for (int i = 0; i < count; i++) {
                packets[i] = concat(Arrays.copyOfRange(file.frames, i * FRAMES_PER_PACKET,
                        Math.min(file.frames.length, (i + 1) * FRAMES_PER_PACKET)));
            }
        }

        /** Voice frame i; the one after the last is the final frame, which carries no data. */
        byte[] frame(int i) {
            boolean fin = i >= packets.length;
            return voiceFrame(i, fin ? 100 : i * 100 / packets.length, fin, fin ? new byte[0] : packets[i]);
        }

        void send(int i) {
            sendVoice(frame(i));
        }
    }

    private void readFile(byte seq, String path) {
        RecFile f = file(path);
        if (mode != MODE_STORAGE || f == null) {
            reply(CMD_READ_RECORD_FILE, seq, FILE_READ_STATUS_OPEN_FAILE);
            return;
        }
        stopStreaming();
        reply(CMD_READ_RECORD_FILE, seq, FILE_READ_STATUS_FINISH);
        transfers.add("ble " + path);
        mStream = new Stream(f);
        if (fileResp) {
            mStream.send(0);
        } else {
            mThread.execute(this::sendUnanswered);
        }
    }

    /** Over the hotspot: the file goes to the app's TCP connection, if the card can open it. */
    private void hotspotTransfer(byte seq, String path) {
        RecFile f = file(path);
        boolean ok = mode == MODE_STORAGE && f != null && hotspot.send(new Stream(f));
        reply(CMD_HOTSPOT_FILE_TRANSFER, seq, ok ? FILE_READ_STATUS_FINISH : FILE_READ_STATUS_OPEN_FAILE);
        if (ok) {
            transfers.add("wifi " + path);
        }
    }

    /** Without the reply handshake the frames follow one another, leaving room for commands. */
    private void sendUnanswered() {
        Stream s = mStream;
        if (s == null || mLink == null) {
            return;
        }
        s.send(s.next);
        if (s.next++ < s.packets.length) {
            mThread.execute(this::sendUnanswered);
        } else {
            mStream = null;
        }
    }

    /** The app's reply to a voice frame: the next one, or the same again after an error. */
    private void onVoiceReply(int segment, int status) {
        voiceReplies.add(status);
        Stream s = mStream;
        if (!fileResp || s == null || segment != s.next) {
            return;
        }
        if (status != ERR_VOICE_NON) {
            s.send(s.next);
        } else if (++s.next <= s.packets.length) {
            s.send(s.next);
        } else {
            mStream = null;
        }
    }

    private void stopStreaming() {
        mStream = null;
    }

    /** A voice frame: 0x56, segment, progress, final flag, length, checksum, Speex data. */
    static byte[] voiceFrame(int segment, int progress, boolean fin, byte[] payload) {
        byte[] f = new byte[8 + payload.length];
        f[0] = HEAD_VOICE;
        f[1] = (byte) segment;
        f[2] = (byte) (segment >> 8);
        f[3] = (byte) progress;
        f[4] = (byte) (fin ? 1 : 0);
        f[5] = (byte) payload.length;
        f[6] = (byte) (payload.length >> 8);
        int sum = 0;
        for (byte b : payload) {
            sum += b;
        }
        f[7] = (byte) sum;
        System.arraycopy(payload, 0, f, 8, payload.length);
        return f;
    }

    private void sendVoice(byte[] f) {
        synchronized (this) {
            if (mCorruptNext && f.length > 8) {
                mCorruptNext = false;
                f[7]++;
            }
        }
        Link link = mLink;
        if (link != null) {
            link.send(VOICE_NOTIFY, f);
        }
    }

    private static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", id));
    }
}
