/*
 * Reports whether there is an active network that is connected.
 */
package threads.server.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

public class ConnectivityChecker {

    public static boolean isConnected(@NonNull Context context) {
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Gives false when no network is active.
        return network != null && network.isConnected();
    }
}
