package com.galdara.taxi.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.galdara.taxi.view.CustomProgressDialog;

import java.util.TreeMap;

public class ProgressIndicatorManager {

    private static final Object instanceLock = new Object();
    private static ProgressIndicatorManager instance;

    private TreeMap<String, ProgressDialog> progressDialogMap = new TreeMap<>();

    public static ProgressIndicatorManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ProgressIndicatorManager();
            }
            return instance;
        }
    }

    /**
     * The key is entered at once, with no dialog yet, so a hide that comes before the posted
     * runnable removes it and the runnable then shows nothing. The map is changed under this lock.
     */
    public synchronized void showProgressIndicator(final Activity activity, final String key, final String message) {
        // Skips activities that are finishing or windowless, where showing a dialog would fail.
        if (activity.getWindow() != null && !activity.isFinishing()) {
            if (!progressDialogMap.containsKey(key)) progressDialogMap.put(key, null);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ProgressIndicatorManager.this) {
                        if (!progressDialogMap.containsKey(key)) return;
                        ProgressDialog progressDialog;
                        // Reusing the dialog stored under a key only updates its message instead of
                        // stacking a second one.
                        if (progressDialogMap.get(key) != null) {
                            progressDialog = progressDialogMap.get(key);
                        } else {
                            progressDialog = new CustomProgressDialog(activity);
                        }
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(false);

                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        progressDialogMap.put(key, progressDialog);
                    }
                }
            });
        }
    }

    public synchronized void hideProgressDialog(String key) {
        // The dialog is removed from the map even when it is not showing, and dismissed, since
        // nothing refers to it afterwards.
        ProgressDialog progressDialog = progressDialogMap.remove(key);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public synchronized void setMessage(String key, String message) {
        ProgressDialog progressDialog = progressDialogMap.get(key);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Dismisses every tracked dialog and forgets them all.
     */
    public synchronized void dispose() {
        for (Dialog progressDialog : progressDialogMap.values()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialogMap.clear();
    }

    public static void destroy() {
        synchronized (instanceLock) {
            if (instance != null) {
                instance.dispose();
                // The next getInstance builds a fresh manager.
                instance = null;
            }
        }
    }
}
