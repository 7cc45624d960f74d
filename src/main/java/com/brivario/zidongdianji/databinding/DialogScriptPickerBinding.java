/*
 * Binds the script-picker dialog layout, a LinearLayout root with three action views and a nested
 * LinearLayout list, to typed fields. Both inflate paths call bind, which finds the four views
 * once and throws on the first missing one, so no field of an instance is null.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivario.zidongdianji.R;

public final class DialogScriptPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnScriptPickerCancel;

  @NonNull
  public final TextView btnScriptPickerClose;

  @NonNull
  public final TextView btnScriptPickerCollapse;

  /**
   * scriptPickerList is itself a LinearLayout, so callers can add or remove child views in it
   * directly.
   */
  @NonNull
  public final LinearLayout scriptPickerList;

  private DialogScriptPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnScriptPickerCancel, @NonNull TextView btnScriptPickerClose,
      @NonNull TextView btnScriptPickerCollapse, @NonNull LinearLayout scriptPickerList) {
    this.rootView = rootView;
    this.btnScriptPickerCancel = btnScriptPickerCancel;
    this.btnScriptPickerClose = btnScriptPickerClose;
    this.btnScriptPickerCollapse = btnScriptPickerCollapse;
    this.scriptPickerList = scriptPickerList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScriptPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching: the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScriptPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the inflated root, not parent, which bind requires;
    // parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_script_picker, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScriptPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id holds each lookup's id before the search, so a break reports the first absent view in
      // this order, e.g. btn_script_picker_cancel before script_picker_list.
      id = R.id.btn_script_picker_cancel;
      TextView btnScriptPickerCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnScriptPickerCancel == null) {
        break missingId;
      }

      id = R.id.btn_script_picker_close;
      TextView btnScriptPickerClose = ViewBindings.findChildViewById(rootView, id);
      if (btnScriptPickerClose == null) {
        break missingId;
      }

      id = R.id.btn_script_picker_collapse;
      TextView btnScriptPickerCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnScriptPickerCollapse == null) {
        break missingId;
      }

      id = R.id.script_picker_list;
      LinearLayout scriptPickerList = ViewBindings.findChildViewById(rootView, id);
      if (scriptPickerList == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other root throws ClassCastException.
      return new DialogScriptPickerBinding((LinearLayout) rootView, btnScriptPickerCancel,
          btnScriptPickerClose, btnScriptPickerCollapse, scriptPickerList);
    }
    // Only reached by a break; turns the id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
