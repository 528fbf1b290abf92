package nmas.route;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * Listens for connectivity changes while it runs, so pending uploads are sent when the network
 * comes back. DeviceListActivity starts it when the app comes to the foreground and stops it when
 * the app leaves.
 */
public class NetworkService extends Service {

    private NetworkChangeReceiver networkReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per running service, so the receiver is registered once however
        // often the service is started. CONNECTIVITY_ACTION is a protected system broadcast, so no
        // export flag is given.
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        networkReceiver = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
