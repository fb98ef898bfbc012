package com.galdara.taxi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Address field whose suggestions are supplied by its owner: the owner sets a new adapter and
 * calls showDropDown, so the view does no filtering of its own. The drop-down can be switched off
 * (for example while a route entry is being edited), and allowed or not with an empty text.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

    private boolean mDropDownEnabled = true;
    private boolean mDropDownEnabledWhenEmpty = true;

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When false the drop-down is dismissed and not shown until enabled again.
     */
    public void setDropDownEnabled(boolean enabled) {
        mDropDownEnabled = enabled;
        if (!enabled) {
            dismissDropDown();
        }
    }

    /**
     * Whether the suggestions may show while the text is empty; when false an open drop-down is
     * dismissed if the text is empty.
     */
    public void setDropDownEnabledWhenEmpty(boolean enabled) {
        mDropDownEnabledWhenEmpty = enabled;
        if (!enabled && length() == 0) {
            dismissDropDown();
        }
    }

    @Override
    public void showDropDown() {
        // Checked here as well, because the owner calls showDropDown directly rather than through
        // filtering.
        if (!mDropDownEnabled || (!mDropDownEnabledWhenEmpty && length() == 0)) {
            return;
        }
        super.showDropDown();
    }

    @Override
    public boolean enoughToFilter() {
        // While disabled, no text is enough to start a drop-down.
        if (!mDropDownEnabled) {
            return false;
        }
        // An empty text counts as enough when allowed, so focusing an empty field can list
        // suggestions.
        return (mDropDownEnabledWhenEmpty && length() == 0) || super.enoughToFilter();
    }

    /**
     * No filtering here: the owner replaces the adapter with the matching addresses itself, and a
     * filter of the old adapter finishing later could close the new list.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
    }
}
