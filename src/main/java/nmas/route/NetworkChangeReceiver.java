package nmas.route;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nmas.route.db.MyDatabase;
import nmas.route.db.TimeSignalEntity;

/**
 * On a connectivity change with a usable network while logged in, reloads the user's sensors.
 * RestRequests.getSensors then calls sendStoredRequests, which posts the unsent rows.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (new ServiceManager(context).isNetworkAvailable() && LoginActivity.loggedIn) {
            // The receiver's context is only valid during onReceive; the answer arrives later.
            Context appContext = context.getApplicationContext();
            LoginActivity.getRequestQueue(appContext).add(RestRequests.getSensors(appContext));
        }
    }

    /**
     * Reads the unsent rows off the main thread and hands them to RequestStorage.fetchRequest on
     * the main thread.
     */
    public void sendStoredRequests(final Context context) {
        final MyDatabase db = DatabaseApplication.getContext().getMyDatabase();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<TimeSignalEntity> notSent = db.timeSignalDao().selectAllNotSent();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RequestStorage.fetchRequest(context, notSent);
                    }
                });
            }
        });
        // The queued task still runs; the thread ends after it.
        executor.shutdown();
    }
}
