package meta.core.client.stub;

import android.app.Activity;

/**
 * Stand-in for the virtual-app runtime's activity that launcher shortcuts open.
 */
public class ShortcutHandleActivity extends Activity {
}
