// The start command (README): starts the app under Robolectric, its host here, against the API and
// sensor stand-ins, prints the sensors the list shows and writes a screenshot to target/.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import nmas.route.R;
import nmas.route.RestRequests;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start(new File("stubs/users.txt"));
        RestRequests.url = api.baseUrl();
        System.out.println("API stand-in at " + api.baseUrl() + " (users in stubs/users.txt)");

        // The host's part that a phone does: Bluetooth LE present and on, location on, permissions granted.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.setupContentProvider(InitializationProvider.class, "nmas.route.androidx-startup");

        SensorStandIn pump = new SensorStandIn("Pump A", "C4:7F:51:00:00:01", -48, 1);
        SensorStandIn fan = new SensorStandIn("Fan B", "C4:7F:51:00:00:02", -80, 0);
        pump.advertise();
        fan.advertise();

        // The manifest's launcher activity, as Android starts it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity list = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Sensors advertise again and again while the scan runs.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pump.advertise();
            fan.advertise();
        }
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = list.findViewById(R.id.device_list);
        System.out.println("Sensors listed: " + rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.device_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.device_address)).getText());
        }

        View screen = list.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        api.stop();
    }
}
