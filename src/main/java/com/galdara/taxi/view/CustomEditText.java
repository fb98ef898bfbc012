package com.galdara.taxi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The order screen's text field, declared in its layout.
 */
public class CustomEditText extends EditText {

    /**
     * Layout inflation calls this two-argument constructor, so the layout cannot inflate this view
     * without it.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
