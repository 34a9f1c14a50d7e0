package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.os.Bundle;

import dk.velrilia.projects.midttrafik.R;

/**
 * Display a message of server requires an update.
 *
 */
public class NeedUpdateActivity extends Activity {

    /**
     * Only shows the layout. This class handles no input and sets no result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.need_update);
    }
    
}
