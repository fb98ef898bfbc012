// Stand-in for the appcompat-v7 AppCompatActivity (not served by any registry here): the toolbar
// becomes the platform action bar through Activity.setActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call, unlike appcompat, which keeps one.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
