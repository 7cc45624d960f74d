/*
 * Binds the delete-script dialog layout, a FrameLayout root with cancel and confirm buttons and a
 * text view for the script name. inflate builds the view tree and defers to bind. bind finds the
 * three children by ID in turn and either returns a binding holding all of them or throws a
 * NullPointerException naming the first ID it could not find.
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

import com.google.android.material.button.MaterialButton;
import com.brivario.zidongdianji.R;

public final class DialogDeleteScriptBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnDeleteCancel;

  @NonNull
  public final MaterialButton btnDeleteConfirm;

  @NonNull
  public final TextView tvDeleteScriptName;

  private DialogDeleteScriptBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnDeleteCancel, @NonNull MaterialButton btnDeleteConfirm,
      @NonNull TextView tvDeleteScriptName) {
    this.rootView = rootView;
    this.btnDeleteCancel = btnDeleteCancel;
    this.btnDeleteConfirm = btnDeleteConfirm;
    this.tvDeleteScriptName = tvDeleteScriptName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeleteScriptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeleteScriptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, with parent used only for layout parameters; when
    // attachToParent is true, addView does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_delete_script, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeleteScriptBinding bind(@NonNull View rootView) {
    int id;
    // If btn_delete_cancel is present but btn_delete_confirm is not, the break happens at the
    // second lookup and tv_delete_script_name is never searched.
    missingId: {
      id = R.id.btn_delete_cancel;
      MaterialButton btnDeleteCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteCancel == null) {
        break missingId;
      }

      id = R.id.btn_delete_confirm;
      MaterialButton btnDeleteConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteConfirm == null) {
        break missingId;
      }

      id = R.id.tv_delete_script_name;
      TextView tvDeleteScriptName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteScriptName == null) {
        break missingId;
      }

      return new DialogDeleteScriptBinding((FrameLayout) rootView, btnDeleteCancel,
          btnDeleteConfirm, tvDeleteScriptName);
    }
    // getResourceName gives the full package:type/entry name of the failing ID, and that name is
    // appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
