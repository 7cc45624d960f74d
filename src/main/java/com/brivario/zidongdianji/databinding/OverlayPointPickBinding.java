/*
 * Binds the overlay_point_pick layout, a FrameLayout root holding a done TextView and a plain
 * touch-area View. inflate and bind follow the same path as the other bindings, with bind
 * requiring both ids before it builds the object.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivario.zidongdianji.R;

public final class OverlayPointPickBinding implements ViewBinding {
  @Override
  @NonNull
  public final FrameLayout getRoot() {
    return rootView;
  }

  public static OverlayPointPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached so bind receives the FrameLayout itself; attaching happens
    // afterward and needs a non-null parent.
    View root = inflater.inflate(R.layout.overlay_point_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static OverlayPointPickBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.btn_pick_done;
      TextView btnPickDone = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDone == null) {
        break missingId;
      }

      id = R.id.pick_touch_area;
      // Typed as a plain View, so the touch area may be any widget class; only a missing id fails.
      View pickTouchArea = ViewBindings.findChildViewById(rootView, id);
      if (pickTouchArea == null) {
        break missingId;
      }

      // The root cast requires a FrameLayout. For example, a layout whose root is a LinearLayout
      // throws ClassCastException here even when both children are found.
      return new OverlayPointPickBinding((FrameLayout) rootView, btnPickDone, pickTouchArea);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static OverlayPointPickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  private final FrameLayout rootView;

  public final TextView btnPickDone;

  public final View pickTouchArea;

  private OverlayPointPickBinding(@NonNull FrameLayout rootView, @NonNull TextView btnPickDone,
      @NonNull View pickTouchArea) {
    this.rootView = rootView;
    this.btnPickDone = btnPickDone;
    this.pickTouchArea = pickTouchArea;
  }
}
