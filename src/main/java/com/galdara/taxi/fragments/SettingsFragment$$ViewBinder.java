/*
 * Connects SettingsFragment to its inflated layout. bind looks up each view by its resource id,
 * casts it into the matching fragment field, and attaches click listeners that forward to the
 * fragment's onBdayClick, onClearClick and onSaveBtn. The fragment calls this through
 * ButterKnife.bind before it touches any of those fields, and unbind releases them.
 */
package com.galdara.taxi.fragments;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galdara.taxi.R;

/**
 * T is the fragment type being bound, so the same binder also serves subclasses of
 * SettingsFragment.
 */
public class SettingsFragment$$ViewBinder<T extends com.galdara.taxi.fragments.SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent from source, so
    // every view listed here must exist in the layout.
    view = finder.findRequiredView(source, R.id.set_name, "field 'name'");
    target.name = finder.castView(view, R.id.set_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.set_bday, "field 'bday' and method 'onBdayClick'");
    target.bday = finder.castView(view, R.id.set_bday, "field 'bday'");
    // The debouncing listener drops repeat clicks that arrive in quick succession, so a double tap
    // opens one date picker, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBdayClick();
      }
    });
    view = finder.findRequiredView(source, R.id.set_orders_count_s, "field 'orders_s'");
    target.orders_s = finder.castView(view, R.id.set_orders_count_s, "field 'orders_s'");
    view = finder.findRequiredView(source, R.id.set_orders_count_r, "field 'orders_c'");
    target.orders_c = finder.castView(view, R.id.set_orders_count_r, "field 'orders_c'");
    view = finder.findRequiredView(source, R.id.set_ad_sms, "field 'sms'");
    target.sms = finder.castView(view, R.id.set_ad_sms, "field 'sms'");
    view = finder.findRequiredView(source, R.id.set_last_address, "field 'lastAddres'");
    target.lastAddres = finder.castView(view, R.id.set_last_address, "field 'lastAddres'");
    view = finder.findRequiredView(source, R.id.set_ncash_num, "field 'ncard_num'");
    target.ncard_num = finder.castView(view, R.id.set_ncash_num, "field 'ncard_num'");
    view = finder.findRequiredView(source, R.id.set_ncash_pass, "field 'ncard_pass'");
    target.ncard_pass = finder.castView(view, R.id.set_ncash_pass, "field 'ncard_pass'");
    view = finder.findRequiredView(source, R.id.set_cash_num, "field 'card_num'");
    target.card_num = finder.castView(view, R.id.set_cash_num, "field 'card_num'");
    view = finder.findRequiredView(source, R.id.set_cash_pass, "field 'card_pass'");
    target.card_pass = finder.castView(view, R.id.set_cash_pass, "field 'card_pass'");
    // Only a listener is attached here, because the clear and save buttons have no field in the
    // fragment.
    view = finder.findRequiredView(source, R.id.set_clean, "method 'onClearClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClearClick();
      }
    });
    view = finder.findRequiredView(source, R.id.set_save, "method 'onSaveBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onSaveBtn();
      }
    });
  }

  /**
   * Nulls all ten view fields so the fragment stops referring to the views; the click listeners
   * stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.name = null;
    target.bday = null;
    target.orders_s = null;
    target.orders_c = null;
    target.sms = null;
    target.lastAddres = null;
    target.ncard_num = null;
    target.ncard_pass = null;
    target.card_num = null;
    target.card_pass = null;
  }
}
