/*
 * Binds the accessibility prompt dialog, a FrameLayout root with an enable button and a later
 * button. The inflate overloads inflate the layout and hand its root to bind. bind finds both
 * buttons by ID and returns a binding only if both exist; otherwise it throws a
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

public final class DialogEnableAccessibilityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnA11yEnable;

  @NonNull
  public final MaterialButton btnA11yLater;

  private DialogEnableAccessibilityBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnA11yEnable, @NonNull MaterialButton btnA11yLater) {
    this.rootView = rootView;
    this.btnA11yEnable = btnA11yEnable;
    this.btnA11yLater = btnA11yLater;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEnableAccessibilityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEnableAccessibilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching, with parent giving only layout parameters; addView
    // attaches it afterwards when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_enable_accessibility, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEnableAccessibilityBinding bind(@NonNull View rootView) {
    int id;
    // btn_a11y_enable is searched first, so when both buttons are absent the message names that
    // one.
    missingId: {
      id = R.id.btn_a11y_enable;
      MaterialButton btnA11yEnable = ViewBindings.findChildViewById(rootView, id);
      if (btnA11yEnable == null) {
        break missingId;
      }

      id = R.id.btn_a11y_later;
      MaterialButton btnA11yLater = ViewBindings.findChildViewById(rootView, id);
      if (btnA11yLater == null) {
        break missingId;
      }

      return new DialogEnableAccessibilityBinding((FrameLayout) rootView, btnA11yEnable,
          btnA11yLater);
    }
    // The message carries the resource name of id rather than its raw integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
