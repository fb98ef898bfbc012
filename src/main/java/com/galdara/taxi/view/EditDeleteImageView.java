package com.galdara.taxi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Two-state icon of a route row: state 0 shows the edit icon, state 1 (the row is being edited)
 * the delete icon. Each click toggles the state.
 */
public class EditDeleteImageView extends ImageView {

    public static final int STATE_EDIT = 0;
    public static final int STATE_DELETE = 1;

    private int mState = STATE_EDIT;

    public EditDeleteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run only after super returns, so this is the first point where mState
        // is 0 and the edit icon can be set.
        updateImage();
    }

    public int getState() {
        return mState;
    }

    /**
     * Any value other than 1 is taken as state 0.
     */
    public void setState(int state) {
        mState = state == STATE_DELETE ? STATE_DELETE : STATE_EDIT;
        updateImage();
    }

    /** True while the row is being edited (state 1). */
    public boolean getEditableState() {
        return mState == STATE_DELETE;
    }

    @Override
    public boolean performClick() {
        // The state flips before super calls any click listener, so a listener reading getState()
        // already sees the new state.
        setState(mState == STATE_EDIT ? STATE_DELETE : STATE_EDIT);
        // True only when a click listener is attached.
        return super.performClick();
    }

    private void updateImage() {
        setImageResource(mState == STATE_DELETE ? android.R.drawable.ic_menu_delete
                : android.R.drawable.ic_menu_edit);
    }
}
