/*
 * Answers connectivity questions through ConnectivityManager: whether any network is both
 * available and connected, and whether the Ethernet or Wi-Fi network is connected or still
 * connecting.
 */
package cn.tordarel.updatelib.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkHelper {
    /**
     * Returns true at the first network that is available and connected; a missing service or an
     * empty network list gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] networkInfos = connectivity.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].isAvailable() && networkInfos[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SuppressLint("InlinedApi")
    public static boolean isEthernetDataEnable(Context context) throws Exception {
        // Counts a network that is still connecting as enabled; null info, as on a device without
        // Ethernet, gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static boolean isWifiDataEnable(Context context) throws Exception {
        // Same test as the Ethernet check, applied to the Wi-Fi network type.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni != null && ni.isConnectedOrConnecting();
    }
}
