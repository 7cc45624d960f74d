/*
 * Binds the item_script_picker layout, a LinearLayout root holding nine required children: three
 * TextView actions, two LinearLayout groups, three text views and a plain selection-bar View. Both
 * inflate overloads create the view tree and delegate to bind. bind looks up every child by id and
 * either builds the binding through the private constructor or throws, so no partly filled binding
 * can exist. The fields are public and final, so callers read them directly, and getRoot returns
 * the same LinearLayout that bind received.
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

public final class ItemScriptPickerBinding implements ViewBinding {
  @Override
  @NonNull
  public final LinearLayout getRoot() {
    return rootView;
  }

  public static ItemScriptPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_script_picker, parent, false);
    // Attaching here rather than through the inflater keeps the inflated root, not the parent, as
    // the view handed to bind. When attachToParent is true, a null parent makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemScriptPickerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.btn_clear_script;
      // The assignment casts to TextView, so a view of another class carrying this id raises
      // ClassCastException here rather than the missing-id error.
      TextView btnClearScript = ViewBindings.findChildViewById(rootView, id);
      if (btnClearScript == null) {
        break missingId;
      }

      id = R.id.btn_move_down;
      TextView btnMoveDown = ViewBindings.findChildViewById(rootView, id);
      if (btnMoveDown == null) {
        break missingId;
      }

      id = R.id.btn_move_up;
      TextView btnMoveUp = ViewBindings.findChildViewById(rootView, id);
      if (btnMoveUp == null) {
        break missingId;
      }

      id = R.id.ll_current_actions;
      // Typed as LinearLayout, so the current-actions and sort-actions groups must stay
      // LinearLayouts in the layout or the cast on assignment fails.
      LinearLayout llCurrentActions = ViewBindings.findChildViewById(rootView, id);
      if (llCurrentActions == null) {
        break missingId;
      }

      id = R.id.ll_sort_actions;
      LinearLayout llSortActions = ViewBindings.findChildViewById(rootView, id);
      if (llSortActions == null) {
        break missingId;
      }

      id = R.id.tv_current_chip;
      TextView tvCurrentChip = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentChip == null) {
        break missingId;
      }

      id = R.id.tv_script_hint;
      TextView tvScriptHint = ViewBindings.findChildViewById(rootView, id);
      if (tvScriptHint == null) {
        break missingId;
      }

      id = R.id.tv_script_name;
      TextView tvScriptName = ViewBindings.findChildViewById(rootView, id);
      if (tvScriptName == null) {
        break missingId;
      }

      id = R.id.v_selected_bar;
      // Declared as a plain View, so any widget class can carry this id; only its absence stops
      // the bind.
      View vSelectedBar = ViewBindings.findChildViewById(rootView, id);
      if (vSelectedBar == null) {
        break missingId;
      }

      return new ItemScriptPickerBinding((LinearLayout) rootView, btnClearScript, btnMoveDown,
          btnMoveUp, llCurrentActions, llSortActions, tvCurrentChip, tvScriptHint, tvScriptName,
          vSelectedBar);
    }
    // Failure path. For example, if tv_script_hint is absent, the six lookups before it succeed
    // and the message names tv_script_hint, the id left by the last assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static ItemScriptPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the row's root layout_ attributes get no LayoutParams until it
    // is added to a container.
    return inflate(inflater, null, false);
  }

  private final LinearLayout rootView;

  public final TextView btnClearScript;

  public final TextView btnMoveDown;

  public final TextView btnMoveUp;

  public final LinearLayout llCurrentActions;

  public final LinearLayout llSortActions;

  public final TextView tvCurrentChip;

  public final TextView tvScriptHint;

  public final TextView tvScriptName;

  public final View vSelectedBar;

  private ItemScriptPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnClearScript, @NonNull TextView btnMoveDown,
      @NonNull TextView btnMoveUp, @NonNull LinearLayout llCurrentActions,
      @NonNull LinearLayout llSortActions, @NonNull TextView tvCurrentChip,
      @NonNull TextView tvScriptHint, @NonNull TextView tvScriptName, @NonNull View vSelectedBar
) {
    this.rootView = rootView;
    this.btnClearScript = btnClearScript;
    this.btnMoveDown = btnMoveDown;
    this.btnMoveUp = btnMoveUp;
    this.llCurrentActions = llCurrentActions;
    this.llSortActions = llSortActions;
    this.tvCurrentChip = tvCurrentChip;
    this.tvScriptHint = tvScriptHint;
    this.tvScriptName = tvScriptName;
    this.vSelectedBar = vSelectedBar;
  }
}
