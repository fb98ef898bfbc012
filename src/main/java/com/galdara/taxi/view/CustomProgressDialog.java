package com.galdara.taxi.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinning progress dialog that ProgressIndicatorManager keeps per key.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
        // Spinner with no known total, so no percentage or count is shown.
        setProgressStyle(STYLE_SPINNER);
        setIndeterminate(true);
    }
}
