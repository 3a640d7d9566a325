/*
 * Reads the gateway base address from a string resource; PinManager and PeerAccess start every
 * gateway link with it.
 */
package threads.server.services;

import android.content.Context;

import androidx.annotation.NonNull;

import threads.server.R;

public class GatewayUrls {

    @NonNull
    public static String getGateway(@NonNull Context context) {
        return context.getString(R.string.gateway);
    }
}
