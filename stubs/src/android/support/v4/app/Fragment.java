// Stand-in for the support-v4 Fragment (not served by any registry here): the platform's
// android.app.Fragment does the work, child fragment managers and <fragment> tags included.
package android.support.v4.app;

/**
 * Unlike support-v4, this is a platform Fragment.
 */
public class Fragment extends android.app.Fragment {
}
