/*
 * Connects the order screen's layout views to the fragment's fields and click handlers. bind looks
 * up each required view in source by id through the finder, casts it to the field's type and
 * stores it on target. Three views also get debounced click listeners that call showCarDialog,
 * openOption and searchDriver on target. unbind nulls the same ten fields again.
 */
package com.galdara.taxi.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galdara.taxi.R;

public class CreateNewOrderFragment$$ViewBinder<T extends com.galdara.taxi.fragments.CreateNewOrderFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source instead of returning null; the
    // quoted text names the member in that failure.
    view = finder.findRequiredView(source, R.id.first_address_street, "field 'firstAS'");
    target.firstAS = finder.castView(view, R.id.first_address_street, "field 'firstAS'");
    view = finder.findRequiredView(source, R.id.second_address_street, "field 'secondAS'");
    target.secondAS = finder.castView(view, R.id.second_address_street, "field 'secondAS'");
    view = finder.findRequiredView(source, R.id.tv_estimated_price, "field 'mEstimatedPriceTV'");
    target.mEstimatedPriceTV = finder.castView(view, R.id.tv_estimated_price, "field 'mEstimatedPriceTV'");
    view = finder.findRequiredView(source, R.id.tv_estimated_distance, "field 'mEstimatedDistanceTV'");
    target.mEstimatedDistanceTV = finder.castView(view, R.id.tv_estimated_distance, "field 'mEstimatedDistanceTV'");
    // This one view is both stored in a field and used as a click target, so its description names
    // both.
    view = finder.findRequiredView(source, R.id.btn_car_class, "field 'mCarClassTV' and method 'showCarDialog'");
    target.mCarClassTV = finder.castView(view, R.id.btn_car_class, "field 'mCarClassTV'");
    // The debouncing listener drops clicks that follow another too closely, so a double tap does
    // not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCarDialog();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_options, "field 'mOptions' and method 'openOption'");
    target.mOptions = finder.castView(view, R.id.btn_options, "field 'mOptions'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openOption();
      }
    });
    view = finder.findRequiredView(source, R.id.first_address_city, "field 'firstAddressCity'");
    target.firstAddressCity = finder.castView(view, R.id.first_address_city, "field 'firstAddressCity'");
    view = finder.findRequiredView(source, R.id.second_address_city, "field 'secondAddressCity'");
    target.secondAddressCity = finder.castView(view, R.id.second_address_city, "field 'secondAddressCity'");
    view = finder.findRequiredView(source, R.id.cost, "field 'cost'");
    target.cost = finder.castView(view, R.id.cost, "field 'cost'");
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, R.id.scroll_view, "field 'mScrollView'");
    // The search button only gets a listener; no field keeps it, so unbind has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.button_search_driver, "method 'searchDriver'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchDriver();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the field references are dropped here; the click listeners set in bind stay on their
    // views.
    target.firstAS = null;
    target.secondAS = null;
    target.mEstimatedPriceTV = null;
    target.mEstimatedDistanceTV = null;
    target.mCarClassTV = null;
    target.mOptions = null;
    target.firstAddressCity = null;
    target.secondAddressCity = null;
    target.cost = null;
    target.mScrollView = null;
  }
}
