package nmas.route;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toolbar;

/**
 * Shows the app's name, version and what it does, all from resources.
 */
public class InfoActivity extends Activity {

    Toolbar toolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        toolBar = findViewById(R.id.toolbar);
        toolBar.setLogo(R.drawable.nmasroutetransparent);
        toolBar.setTitle("");
        setActionBar(toolBar);
    }
}
