/*
 * Binds the edit-script-steps dialog, a FrameLayout root holding close, continue and truncate
 * buttons, a rename text view, a RecyclerView for the steps, and four text views for count, empty
 * state, subtitle and title. Both inflate overloads route through bind, the one place instances
 * are created. bind looks up the nine children one after another by ID and constructs the binding
 * only once all nine are found, so every public field is non-null for the life of the binding.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brivario.zidongdianji.R;

public final class DialogEditScriptStepsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnEditStepsClose;

  @NonNull
  public final MaterialButton btnEditStepsContinue;

  /**
   * Typed as TextView rather than MaterialButton, so bind accepts any TextView, a MaterialButton
   * included, under this ID.
   */
  @NonNull
  public final TextView btnEditStepsRename;

  @NonNull
  public final MaterialButton btnTruncateAfter;

  @NonNull
  public final RecyclerView rvScriptSteps;

  @NonNull
  public final TextView tvEditStepsCount;

  @NonNull
  public final TextView tvEditStepsEmpty;

  @NonNull
  public final TextView tvEditStepsSubtitle;

  @NonNull
  public final TextView tvEditStepsTitle;

  /**
   * Stores the nine views in the order bind passes them, so the parameter order must match that
   * call.
   */
  private DialogEditScriptStepsBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnEditStepsClose, @NonNull MaterialButton btnEditStepsContinue,
      @NonNull TextView btnEditStepsRename, @NonNull MaterialButton btnTruncateAfter,
      @NonNull RecyclerView rvScriptSteps, @NonNull TextView tvEditStepsCount,
      @NonNull TextView tvEditStepsEmpty, @NonNull TextView tvEditStepsSubtitle,
      @NonNull TextView tvEditStepsTitle) {
    this.rootView = rootView;
    this.btnEditStepsClose = btnEditStepsClose;
    this.btnEditStepsContinue = btnEditStepsContinue;
    this.btnEditStepsRename = btnEditStepsRename;
    this.btnTruncateAfter = btnTruncateAfter;
    this.rvScriptSteps = rvScriptSteps;
    this.tvEditStepsCount = tvEditStepsCount;
    this.tvEditStepsEmpty = tvEditStepsEmpty;
    this.tvEditStepsSubtitle = tvEditStepsSubtitle;
    this.tvEditStepsTitle = tvEditStepsTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditScriptStepsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no parent-derived layout parameters and
    // stays detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditScriptStepsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; when attachToParent is true, the root is added by addView
    // next, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_edit_script_steps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditScriptStepsBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id, searches rootView's descendants and breaks on null, so id names the
    // failing lookup when control reaches the throw. A layout missing only tv_edit_steps_title
    // runs eight successful searches before the ninth breaks.
    missingId: {
      id = R.id.btn_edit_steps_close;
      MaterialButton btnEditStepsClose = ViewBindings.findChildViewById(rootView, id);
      if (btnEditStepsClose == null) {
        break missingId;
      }

      id = R.id.btn_edit_steps_continue;
      MaterialButton btnEditStepsContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnEditStepsContinue == null) {
        break missingId;
      }

      id = R.id.btn_edit_steps_rename;
      TextView btnEditStepsRename = ViewBindings.findChildViewById(rootView, id);
      if (btnEditStepsRename == null) {
        break missingId;
      }

      id = R.id.btn_truncate_after;
      MaterialButton btnTruncateAfter = ViewBindings.findChildViewById(rootView, id);
      if (btnTruncateAfter == null) {
        break missingId;
      }

      id = R.id.rv_script_steps;
      // The result is cast to RecyclerView at this assignment, so a view of another class under
      // rv_script_steps throws ClassCastException instead of reaching the null check.
      RecyclerView rvScriptSteps = ViewBindings.findChildViewById(rootView, id);
      if (rvScriptSteps == null) {
        break missingId;
      }

      id = R.id.tv_edit_steps_count;
      TextView tvEditStepsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEditStepsCount == null) {
        break missingId;
      }

      id = R.id.tv_edit_steps_empty;
      TextView tvEditStepsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEditStepsEmpty == null) {
        break missingId;
      }

      id = R.id.tv_edit_steps_subtitle;
      TextView tvEditStepsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEditStepsSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_edit_steps_title;
      TextView tvEditStepsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEditStepsTitle == null) {
        break missingId;
      }

      // Reached only after all nine checks pass; the cast to FrameLayout assumes bind was given
      // the layout's root.
      return new DialogEditScriptStepsBinding((FrameLayout) rootView, btnEditStepsClose,
          btnEditStepsContinue, btnEditStepsRename, btnTruncateAfter, rvScriptSteps,
          tvEditStepsCount, tvEditStepsEmpty, tvEditStepsSubtitle, tvEditStepsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
