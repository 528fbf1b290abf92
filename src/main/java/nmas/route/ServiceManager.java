/*
 * Reports whether the device has an active network using Wi-Fi, cellular, Ethernet or Bluetooth.
 * isNetworkAvailable reads the active network and its capabilities from ConnectivityManager
 * through the stored Context.
 */
package nmas.route;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class ServiceManager {

    Context context;

    public ServiceManager(Context base) {
        context = base;
    }

    // Checking Network availability using Connectivity Manager
    public boolean isNetworkAvailable() {
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        // No active network, or capabilities that cannot be read, both count as unavailable. A
        // network using only some other transport also returns false.
        if (network == null) { return false; }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities == null) {
            result = false;
        } else {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                result = true;
            }
        }
        return result;
    }
}
