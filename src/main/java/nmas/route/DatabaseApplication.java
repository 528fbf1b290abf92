package nmas.route;

import android.app.Application;

import androidx.room.Room;

import nmas.route.db.MyDatabase;

/**
 * The manifest's application class. Builds the one local database when the app starts. Every DAO
 * call in the app runs on a background executor, so main-thread queries stay disallowed.
 */
public class DatabaseApplication extends Application {

    private static DatabaseApplication instance;

    private MyDatabase myDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        myDatabase = Room.databaseBuilder(getApplicationContext(), MyDatabase.class, "route_database").build();
    }

    public MyDatabase getMyDatabase() {
        return myDatabase;
    }

    /**
     * The running application, set in onCreate.
     */
    public static DatabaseApplication getContext() {
        return instance;
    }
}
