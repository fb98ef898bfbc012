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
     * The synchronized lock covers only the posting; the map is changed later on the UI thread.
     */
    public synchronized void showProgressIndicator(final Activity activity, final String key, final String message) {
        // Skips activities that are finishing or windowless, where showing a dialog would fail.
        if (activity.getWindow() != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog progressDialog;
                    // Reusing the dialog stored under a key only updates its message instead of
                    // stacking a second one.
                    if (progressDialogMap.containsKey(key)) {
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
            });
        }
    }

    public synchronized void hideProgressDialog(String key) {
        // The dialog is removed from the map even when it is not showing; it is hidden, not
        // dismissed.
        ProgressDialog progressDialog = progressDialogMap.remove(key);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    public synchronized void setMessage(String key, String messge) {
        ProgressDialog progressDialog = progressDialogMap.get(key);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(messge);
        }
    }

    /**
     * Hides every tracked dialog and forgets them all.
     */
    public synchronized void dispose() {
        for (Dialog progressDialog : progressDialogMap.values()) {
            if (progressDialog.isShowing()) {
                progressDialog.hide();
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
