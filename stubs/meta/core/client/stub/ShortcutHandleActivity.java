/**
 * Stand-in for the virtual-app runtime's activity that launcher shortcuts open.
 */
package meta.core.client.stub;

import android.app.Activity;

public class ShortcutHandleActivity extends Activity {
}
