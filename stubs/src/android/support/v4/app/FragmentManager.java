// Stand-in for the support-v4 FragmentManager (not served by any registry here): a view of the
// platform's android.app.FragmentManager with the members the app calls.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public void popBackStack() {
        manager.popBackStack();
    }

    public int getBackStackEntryCount() {
        return manager.getBackStackEntryCount();
    }

    /** The added fragments; a platform fragment that is not a support one shows as null. */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment fragment : manager.getFragments()) {
            fragments.add(fragment instanceof Fragment ? (Fragment) fragment : null);
        }
        return fragments;
    }
}
