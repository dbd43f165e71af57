/*
 * Runs one TCP connection on its own thread. start() spawns the thread once, and run() connects
 * with a five-second timeout and reports success or failure to the listeners. It then reads up to
 * 8 KiB at a time and hands each chunk over as a fresh copy until end of stream, an error or
 * release(). mReleased and mSocket are volatile because the caller's thread and the reader thread
 * share them. Listener callbacks run on the reader thread.
 */
package link.zhidou.zdlibrary.tcp;

import android.net.Network;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import link.zhidou.zdlibrary.log.IDefaultLogTool;

/**
 * A TCP client on its own thread: connects (through the given network when one is handed in),
 * then hands every chunk it reads to its listeners until the peer closes or release() is called.
 */
public class TcpClient implements IDefaultLogTool {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int BUFFER_SIZE = 8 * 1024;

    public interface TcpClientListener {
        void onReceive(String unique, byte[] data, String ip, String address, int port);

        void onReceiveError(String unique, Exception error, String ip, int port);

        void onSocketConnectFail(String unique, Exception error, String ip, int port);

        void onSocketConnectSuccess(String unique, String ip, int port);
    }

    private final String mIp;
    private final int mPort;
    private final String mUnique;
    private final Network mNetwork;
    /**
     * CopyOnWriteArrayList lets the reader thread iterate while other threads add listeners. The
     * contains check keeps the same listener from being added twice.
     */
    private final List<TcpClientListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mReleased = false;
    private volatile Socket mSocket;
    private Thread mThread;

    public TcpClient(String ip, int port, String unique) {
        this(ip, port, unique, null);
    }

    public TcpClient(String ip, int port, String unique, Network network) {
        this.mIp = ip;
        this.mPort = port;
        this.mUnique = unique;
        this.mNetwork = network;
    }

    public void addTcpClientListener(TcpClientListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public String getLogTag() {
        return "TcpClient";
    }

    /**
     * Being synchronized and checking mThread means a second start, or a start after release, does
     * nothing. mThread stays set after the thread ends, so a client cannot be started again.
     */
    public synchronized void start() {
        if (mThread != null || mReleased) {
            return;
        }
        mThread = new Thread(this::run, "TcpClient-" + mUnique);
        mThread.start();
    }

    /**
     * Closes the socket; no listener hears from this client afterwards.
     */
    public void release() {
        // The flag is set before the close, so a reader woken by the closed socket sees it and
        // skips onReceiveError.
        mReleased = true;
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void run() {
        Socket socket;
        try {
            // With a Network, its socket factory binds the socket to that network; without one, a
            // plain Socket uses the default route.
            socket = mNetwork != null ? mNetwork.getSocketFactory().createSocket() : new Socket();
            // The socket is published before connect so that a release() during the connect can
            // close it.
            mSocket = socket;
            socket.connect(new InetSocketAddress(mIp, mPort), CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            log("connect " + mIp + ":" + mPort + " failed: " + e);
            if (!mReleased) {
                for (TcpClientListener l : mListeners) {
                    l.onSocketConnectFail(mUnique, e, mIp, mPort);
                }
            }
            return;
        }
        // release() ran while connecting: close the socket and skip the success callbacks.
        if (mReleased) {
            release();
            return;
        }
        for (TcpClientListener l : mListeners) {
            l.onSocketConnectSuccess(mUnique, mIp, mPort);
        }
        String address = mIp + ":" + mPort;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream in = socket.getInputStream();
            while (!mReleased) {
                int n = in.read(buffer);
                // read returns -1 at end of stream. Throwing EOFException routes a close by the
                // peer through onReceiveError.
                if (n < 0) {
                    throw new EOFException("closed by " + address);
                }
                // buffer is reused by the next read, so listeners get their own copy of exactly n
                // bytes; for example, a 300-byte read gives a 300-byte array.
                byte[] data = Arrays.copyOf(buffer, n);
                for (TcpClientListener l : mListeners) {
                    l.onReceive(mUnique, data, mIp, address, mPort);
                }
            }
        } catch (Exception e) {
            if (!mReleased) {
                for (TcpClientListener l : mListeners) {
                    l.onReceiveError(mUnique, e, mIp, mPort);
                }
            }
        } finally {
            // The finally block closes the socket on every way out of the read loop, including a
            // close by the peer.
            release();
        }
    }
}
