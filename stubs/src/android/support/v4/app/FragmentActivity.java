// Stand-in for the support-v4 FragmentActivity (not served by any registry here): hands on to the
// platform Activity and its fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call, unlike support-v4, which returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}
