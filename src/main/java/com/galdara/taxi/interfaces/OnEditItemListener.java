/*
 * Callback for an address chosen for editing, and for asking the fragment to refresh its view.
 */
package com.galdara.taxi.interfaces;

import com.galdara.taxi.models.Address;

public interface OnEditItemListener {
    void onEditItemSelected(Address address);
    void updateFragmentView();
}
