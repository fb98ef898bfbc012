package com.galdara.taxi.common.utils;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressIndicatorManagerTest {

    @Test
    public void indicatorHiddenOnAWorkerBeforeItShowsStaysHidden() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ProgressIndicatorManager manager = ProgressIndicatorManager.getInstance();
        // Show and hide are both called on a worker before the main looper runs, and the dialog
        // must still never appear.
        Thread worker = new Thread(() -> {
            manager.showProgressIndicator(activity, "load", "Loading");
            manager.hideProgressDialog("load");
        });
        worker.start();
        worker.join();
        // Runs whatever the worker posted to the main thread, which by now comes after the hide.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // Drops the singleton so the next test starts with a fresh manager.
        ProgressIndicatorManager.destroy();
    }
}
