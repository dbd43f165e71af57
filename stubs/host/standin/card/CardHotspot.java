/*
 * Stand-in for the card recorder's Wi-Fi hotspot, which StandInCard opens (0xA1), sends a file over
 * (0xA3) and closes (0xA2) when the app asks over Bluetooth. Open, it is an access point named like
 * the card (WPA2, "12345678"): it completes the app's Wi-Fi network request for that SSID through
 * Robolectric's ConnectivityManager shadow, and its TCP file server on 127.0.0.1:8080 sends a file
 * as checksummed "V" packets of Speex data (the card's voice frames, the last one flagged final).
 * Closing it frees the port. Test scope only.
 */
package standin.card;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class CardHotspot {

    public static final int PORT = 8080;
    static final String PASSPHRASE = "12345678";
    /** The card reads its flash between packets. */
    static final long PACKET_INTERVAL_MS = 10;

    private final StandInCard mCard;
    /** The hotspot's network as the phone sees it once joined. */
    public final Network network = ShadowNetwork.newInstance(43);
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ServerSocket mServer;
    private volatile Socket mClient;
    private ExecutorService mSender;

    CardHotspot(StandInCard card) {
        mCard = card;
    }

    public synchronized boolean isOpen() {
        return mServer != null;
    }

    /** Opens the access point and the file server; false when the port is taken. */
    synchronized boolean open() {
        if (mServer != null) {
            return true;
        }
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        } catch (IOException e) {
            return false;
        }
        mServer = server;
        mSender = Executors.newSingleThreadExecutor(r -> daemon(r, "CardHotspot-send"));
        daemon(() -> accept(server), "CardHotspot-accept").start();
        mMain.post(this::offerNetwork);
        return true;
    }

    /** The app's latest connection is the one files go to. */
    private void accept(ServerSocket server) {
        try {
            while (true) {
                Socket socket = server.accept();
                Socket old = mClient;
                mClient = socket;
                closeQuietly(old);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * Once the phone asks for a Wi-Fi network, the access point shows up: the shadow hands it to
     * the request if the request's SSID is the card's.
     */
    private void offerNetwork() {
        if (!isOpen()) {
            return;
        }
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        if (shadow.getNetworkCallbacks().isEmpty()) {
            mMain.postDelayed(this::offerNetwork, 20);
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setNetworkSpecifier(new WifiNetworkSpecifier.Builder()
                .setSsid(mCard.name()).setWpa2Passphrase(PASSPHRASE).build());
        shadow.setNetworkCapabilities(network, caps);
    }

    /** Sends the stream's frames to the app's connection, paced; false without a connection. */
    synchronized boolean send(StandInCard.Stream stream) {
        Socket client = mClient;
        if (mServer == null || client == null) {
            return false;
        }
        mSender.execute(() -> {
            try {
                OutputStream out = client.getOutputStream();
                for (int i = 0; i <= stream.packets.length; i++) {
                    Thread.sleep(PACKET_INTERVAL_MS);
                    out.write(stream.frame(i));
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the app hung up or the hotspot closed
            }
        });
        return true;
    }

    /** Closes the file server, its connection and the access point. */
    public synchronized void close() {
        if (mServer == null) {
            return;
        }
        closeQuietly(mServer);
        closeQuietly(mClient);
        mServer = null;
        mClient = null;
        mSender.shutdownNow();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
