/*
 * Holds typed references to the rename dialog's FrameLayout root, its cancel and confirm buttons,
 * its name field and that field's layout. Both inflate overloads end in bind, which finds each
 * view once and throws if any is absent, so every field of a built instance is non-null.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brivario.zidongdianji.R;

public final class DialogRenameScriptBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnRenameCancel;

  @NonNull
  public final MaterialButton btnRenameConfirm;

  @NonNull
  public final TextInputEditText etScriptName;

  @NonNull
  public final TextInputLayout tilScriptName;

  private DialogRenameScriptBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnRenameCancel, @NonNull MaterialButton btnRenameConfirm,
      @NonNull TextInputEditText etScriptName, @NonNull TextInputLayout tilScriptName) {
    this.rootView = rootView;
    this.btnRenameCancel = btnRenameCancel;
    this.btnRenameConfirm = btnRenameConfirm;
    this.etScriptName = etScriptName;
    this.tilScriptName = tilScriptName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRenameScriptBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRenameScriptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the inflated root rather than parent,
    // which is what bind needs; parent still supplies LayoutParams, and addView below does the
    // attaching.
    View root = inflater.inflate(R.layout.dialog_rename_script, parent, false);
    // A true attachToParent with a null parent fails at addView with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRenameScriptBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id always holds the lookup in progress, so when several views are absent the error names
      // the first in this order, e.g. btn_rename_cancel ahead of et_script_name.
      id = R.id.btn_rename_cancel;
      MaterialButton btnRenameCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnRenameCancel == null) {
        break missingId;
      }

      id = R.id.btn_rename_confirm;
      MaterialButton btnRenameConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnRenameConfirm == null) {
        break missingId;
      }

      id = R.id.et_script_name;
      TextInputEditText etScriptName = ViewBindings.findChildViewById(rootView, id);
      if (etScriptName == null) {
        break missingId;
      }

      id = R.id.til_script_name;
      TextInputLayout tilScriptName = ViewBindings.findChildViewById(rootView, id);
      if (tilScriptName == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; any other root ends in
      // ClassCastException instead of the missing-view error.
      return new DialogRenameScriptBinding((FrameLayout) rootView, btnRenameCancel,
          btnRenameConfirm, etScriptName, tilScriptName);
    }
    // Reached only by a break, with id still holding the failed lookup, which is turned into its
    // resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
