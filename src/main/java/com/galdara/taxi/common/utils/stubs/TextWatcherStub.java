package com.galdara.taxi.common.utils.stubs;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Stub class to use TextWatcher without writing every method: subclasses override only what
 * they need.
 */
public class TextWatcherStub implements TextWatcher {

    /**
     * Every method here does nothing, so a subclass reacts only to the changes it overrides.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
