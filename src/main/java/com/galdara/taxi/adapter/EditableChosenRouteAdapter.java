/*
 * Shows the route's stops with in-place editing: each row gets an edit/delete icon and a button
 * that swaps the stop with the next one, and a tap on the row either starts editing that stop or
 * removes it, depending on the icon's state. mEditedItemNumber holds the position being edited, or
 * -1 for none, so only one row can enter editing at a time. remove and setNotEdited reset it.
 * Every data change goes through the overridden notifyDataSetChanged, which also asks the listener
 * to refresh its fragment.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.galdara.taxi.interfaces.OnEditItemListener;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.view.EditDeleteImageView;

import java.util.Collections;
import java.util.List;

public class EditableChosenRouteAdapter extends ChosenRouteAdapter {

  private OnEditItemListener editItemListener;
  /**
   * Position of the row being edited, or -1 when none. remove resets it, but the swap button
   * leaves it unchanged.
   */
  private int mEditedItemNumber = -1;

  public EditableChosenRouteAdapter(Context context, List<Address> list, OnEditItemListener listener) {
    super(context, list);
    editItemListener = listener;
  }

  @Override
  protected int getLastAddressViewType() {
    return Address.TYPE_FAKE;
  }

  @Override
  protected void updateViews(final AddressViewHolder viewHolder, final Address address, final int position) {
    viewHolder.mEditIV.setVisibility(View.VISIBLE);
    // Swaps this stop with the one after it, so the last row, which has none, shows no button.
    viewHolder.mChangePlacesBtn.setVisibility(position < list.size() - 1 ? View.VISIBLE : View.GONE);
    viewHolder.mChangePlacesBtn.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // Uses the position captured at bind time. The full rebind from notifyDataSetChanged then
        // gives every row fresh listeners. With three stops, tapping the button on row 0 swaps
        // indices 0 and 1.
        Collections.swap(list,position, position +1);
        notifyDataSetChanged();
      }
    });

    viewHolder.mConvertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In edit state, a tap starts editing only if no other row is being edited. Otherwise it
        // returns early and skips the text-enabling steps below.
        switch (viewHolder.mEditIV.getState()) {
          case EditDeleteImageView.STATE_EDIT:
            if(mEditedItemNumber == -1) {
              if(editItemListener!=null) {
                editItemListener.onEditItemSelected(address);
              }
              mEditedItemNumber=position;
              // Runs the icon's own click handling before its editable state is read below to
              // enable the text views.
              viewHolder.mEditIV.performClick();
              viewHolder.mConvertView.setBackgroundColor(Color.parseColor("#223094ff"));

            }
            else{
              return;
            }break;
          case EditDeleteImageView.STATE_DELETE:
            remove(position);
            mEditedItemNumber = -1;
            if(editItemListener!=null) {
              editItemListener.updateFragmentView();
            }
            break;
        }
        viewHolder.mTopTV.setEnabled(viewHolder.mEditIV.getEditableState());
        viewHolder.mBottomTV.setEnabled(viewHolder.mEditIV.getEditableState());
        viewHolder.mEditIV.invalidate();
      }
    });

    // Rows other than the edited one are reset to edit state, with disabled text and a transparent
    // background, because a recycled view may come from the edited row. With mEditedItemNumber 2,
    // only row 2 keeps its state and is highlighted.
    if(position != mEditedItemNumber){
      setAddressText(viewHolder, address);

      viewHolder.mEditIV.setState(EditDeleteImageView.STATE_EDIT);
      viewHolder.mTopTV.setEnabled(false);
      viewHolder.mBottomTV.setEnabled(false);

    }
    if(position == mEditedItemNumber){
      viewHolder.mConvertView.setBackgroundColor(Color.parseColor("#223094ff"));
    }

    if(position != mEditedItemNumber){
      viewHolder.mConvertView.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  public void setNotEdited(){
    mEditedItemNumber = -1;
  }

  /**
   * Removes by index, so an out-of-range position makes List.remove throw. It also clears the edit
   * state before rebinding.
   */
  public void remove(int position) {
    list.remove(position);
    setNotEdited();
    notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    if(editItemListener!=null) {
      editItemListener.updateFragmentView();
    }
  }
}
