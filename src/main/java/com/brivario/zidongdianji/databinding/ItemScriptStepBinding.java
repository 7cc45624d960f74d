/*
 * Binds the item_script_step layout, whose MaterialCardView root holds four TextViews for a step's
 * detail, index, selected marker and type. inflate builds the tree and hands it to bind. bind
 * resolves every id and constructs the binding only when all four exist; otherwise it throws
 * before any object is made.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.brivario.zidongdianji.R;

public final class ItemScriptStepBinding implements ViewBinding {
  @Override
  @NonNull
  public final MaterialCardView getRoot() {
    return rootView;
  }

  public static ItemScriptStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the card itself, which bind needs. Attaching,
    // if asked, follows and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_script_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemScriptStepBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.tv_step_detail;
      TextView tvStepDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvStepDetail == null) {
        break missingId;
      }

      id = R.id.tv_step_index;
      TextView tvStepIndex = ViewBindings.findChildViewById(rootView, id);
      if (tvStepIndex == null) {
        break missingId;
      }

      id = R.id.tv_step_selected;
      TextView tvStepSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvStepSelected == null) {
        break missingId;
      }

      id = R.id.tv_step_type;
      TextView tvStepType = ViewBindings.findChildViewById(rootView, id);
      if (tvStepType == null) {
        break missingId;
      }

      // Casting the root to MaterialCardView fails with ClassCastException for any other root
      // class.
      return new ItemScriptStepBinding((MaterialCardView) rootView, tvStepDetail, tvStepIndex,
          tvStepSelected, tvStepType);
    }
    // id is the one whose lookup broke out of the block. With tv_step_selected missing, the
    // message names it, since detail and index were found first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static ItemScriptStepBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the card gets no parent-specific LayoutParams until
    // it is added elsewhere.
    return inflate(inflater, null, false);
  }

  private final MaterialCardView rootView;

  public final TextView tvStepDetail;

  public final TextView tvStepIndex;

  public final TextView tvStepSelected;

  public final TextView tvStepType;

  private ItemScriptStepBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvStepDetail,
      @NonNull TextView tvStepIndex, @NonNull TextView tvStepSelected, @NonNull TextView tvStepType
) {
    this.rootView = rootView;
    this.tvStepDetail = tvStepDetail;
    this.tvStepIndex = tvStepIndex;
    this.tvStepSelected = tvStepSelected;
    this.tvStepType = tvStepType;
  }
}
