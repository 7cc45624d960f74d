/*
 * Binds the overlay permission prompt dialog, a FrameLayout root with an enable button and a later
 * button. Either inflate overload inflates the layout and passes the root to bind. bind finds both
 * buttons by ID and returns a binding only when both are present; otherwise it throws a
 * NullPointerException naming the missing ID.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brivario.zidongdianji.R;

public final class DialogEnableOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnOverlayEnable;

  @NonNull
  public final MaterialButton btnOverlayLater;

  private DialogEnableOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnOverlayEnable, @NonNull MaterialButton btnOverlayLater) {
    this.rootView = rootView;
    this.btnOverlayEnable = btnOverlayEnable;
    this.btnOverlayLater = btnOverlayLater;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEnableOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEnableOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, with parent used for layout parameters only; addView then
    // attaches it when attachToParent is true, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_enable_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEnableOverlayBinding bind(@NonNull View rootView) {
    int id;
    // btn_overlay_enable is checked before btn_overlay_later, so if both are absent only
    // btn_overlay_enable appears in the message.
    missingId: {
      id = R.id.btn_overlay_enable;
      MaterialButton btnOverlayEnable = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayEnable == null) {
        break missingId;
      }

      id = R.id.btn_overlay_later;
      MaterialButton btnOverlayLater = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayLater == null) {
        break missingId;
      }

      return new DialogEnableOverlayBinding((FrameLayout) rootView, btnOverlayEnable,
          btnOverlayLater);
    }
    // Converts the failing ID into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
