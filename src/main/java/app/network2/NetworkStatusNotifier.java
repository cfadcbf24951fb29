/*
 * Keeps one process-wide record of the active network's type, connected flag and signal level,
 * read from ConnectivityManager and, for Wi-Fi, from WifiManager. getInstance builds the notifier
 * and reads the state once. refresh reads it again and pushes it to every registered listener,
 * while addListener reads it again and reports it to the new listener alone. The three state
 * fields are shared by all these paths and are written only inside updateNetworkState. release
 * empties the listener list and drops the instance, so the next getInstance starts over.
 */
package app.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dt.otadownloader.logger.DTLog;

import java.util.Vector;

public class NetworkStatusNotifier {

    private static NetworkStatusNotifier instance;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    public static final int LEVEL_MIN = 0;
    public static final int LEVEL_MAX = 5;
    public static final int TYPE_LAN = 1;
    public static final int TYPE_WIFI = 0;
    public static final int TYPE_NONE = 3;
    public static final int TYPE_UNKNOWN = 2;

    private int connectionType;
    /**
     * Holds the type seen before the latest update unless that type was TYPE_NONE, and -1 until
     * the first update that finds a network.
     */
    private int lastConnectionType = -1;
    private int signalLevel;
    private boolean connected;

    private Vector<NetworkStatusListener> listeners = new Vector<>();

    public interface NetworkStatusListener {
        void onNetworkChanged(
                int networkType,
                boolean status,
                int signalLevel);
    }

    private NetworkStatusNotifier(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void updateNetworkState() {

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network, report none, level 0 and disconnected, then return before
        // lastConnectionType is touched, so it keeps the type from before the outage.
        if (activeNetworkInfo == null) {
            connectionType = TYPE_NONE;
            signalLevel = LEVEL_MIN;
            connected = false;
            return;
        }

        boolean isWiFi = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        boolean isLan = activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
        DTLog.e("NetworkStatusNotifier", "checkStatus: is wifi==" + isWiFi + "is Ethernet **" + isLan);
        connected = (activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected());
        DTLog.e("NetworkStatusNotifier", "checkStatus: networkStatus" + connected);

        // On the first update connectionType still holds its default 0, which equals TYPE_WIFI, so
        // lastConnectionType becomes TYPE_WIFI whatever the real earlier state was.
        if (connectionType != TYPE_NONE) {
            lastConnectionType = connectionType;
        }

        if (isWiFi) {
            connectionType = TYPE_WIFI;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // calculateSignalLevel with 5 levels returns 0 to 4, so Wi-Fi tops out one below
            // LEVEL_MAX, while a connected Ethernet link reports 5.
            signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), LEVEL_MAX);

        } else if (isLan) {
            connectionType = TYPE_LAN;
            if (activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
                signalLevel = LEVEL_MAX;
            } else {
                signalLevel = LEVEL_MIN;
            }
        } else {
            connectionType = TYPE_UNKNOWN;
            signalLevel = LEVEL_MIN;
        }

    }

    /**
     * Needs a live instance. With none, the call on instance throws NullPointerException.
     */
    public static void release() {
        instance.clearListeners();
        instance = null;
    }

    private void clearListeners() {
        listeners.clear();
        // A notifier kept past release has a null list, so any later addListener, removeListener
        // or refresh on it throws.
        listeners = null;
    }

    public static NetworkStatusNotifier getInstance(Context context) {

        if (instance == null) {
            instance = new NetworkStatusNotifier(context);
            instance.updateNetworkState();
        }

        return instance;
    }

    private void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without shifting this loop.
        Vector<NetworkStatusListener> synchronizedListeners = new Vector<>(listeners);
        for (int i = 0; i < synchronizedListeners.size(); i++) {
            NetworkStatusListener listener = synchronizedListeners.get(i);
            if (listener != null) {
                listener.onNetworkChanged(connectionType, connected, signalLevel);
            }
        }
    }

    public boolean isConnected() {
        DTLog.e("NetworkStatusNotifier", "getNetworkStatus: " + connected);
        return connected;
    }

    public void refresh() {
        updateNetworkState();
        notifyListeners();
    }

    public void addListener(NetworkStatusListener listener) {
        // Null listeners and listeners already registered (by equals) are ignored, so a listener
        // is called once per refresh.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // The state is read again so the new listener starts from current values. Other listeners
        // are not told about any change this read finds.
        updateNetworkState();
        listener.onNetworkChanged(connectionType, connected, signalLevel);
    }

    public void removeListener(NetworkStatusListener listener) {
        if (listener == null) {
            return;
        }
        // Removing a listener that is not registered leaves the list unchanged.
        listeners.remove(listener);
    }
}
