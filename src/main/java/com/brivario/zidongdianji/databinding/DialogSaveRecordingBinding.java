/*
 * Gives typed access to the save-recording dialog: a FrameLayout root holding discard and save
 * buttons, a name field inside its layout, and four text views. Construction funnels through bind,
 * which looks up the eight views in a fixed order and throws on the first one absent, so an
 * instance exists only when all are present. The inflate overloads differ only in whether the new
 * root is added to a parent before binding.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brivario.zidongdianji.R;

/**
 * Fields are final and assigned once in the private constructor; the root stays private and is
 * exposed only through getRoot.
 */
public final class DialogSaveRecordingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnDiscard;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final TextInputEditText etScriptName;

  @NonNull
  public final TextInputLayout tilScriptName;

  @NonNull
  public final TextView tvSaveNameHint;

  @NonNull
  public final TextView tvSaveSteps;

  @NonNull
  public final TextView tvSaveSubtitle;

  @NonNull
  public final TextView tvSaveTitle;

  private DialogSaveRecordingBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnDiscard, @NonNull MaterialButton btnSave,
      @NonNull TextInputEditText etScriptName, @NonNull TextInputLayout tilScriptName,
      @NonNull TextView tvSaveNameHint, @NonNull TextView tvSaveSteps,
      @NonNull TextView tvSaveSubtitle, @NonNull TextView tvSaveTitle) {
    this.rootView = rootView;
    this.btnDiscard = btnDiscard;
    this.btnSave = btnSave;
    this.etScriptName = etScriptName;
    this.tilScriptName = tilScriptName;
    this.tvSaveNameHint = tvSaveNameHint;
    this.tvSaveSteps = tvSaveSteps;
    this.tvSaveSubtitle = tvSaveSubtitle;
    this.tvSaveTitle = tvSaveTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSaveRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSaveRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the inflated root itself rather than parent, which
    // is what bind needs, while parent still supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_save_recording, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSaveRecordingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is reassigned before every lookup, so after a break it names the missing view; when
      // several are absent, the first in this order wins, e.g. btn_discard over tv_save_title.
      id = R.id.btn_discard;
      MaterialButton btnDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscard == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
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

      id = R.id.tv_save_name_hint;
      TextView tvSaveNameHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSaveNameHint == null) {
        break missingId;
      }

      id = R.id.tv_save_steps;
      TextView tvSaveSteps = ViewBindings.findChildViewById(rootView, id);
      if (tvSaveSteps == null) {
        break missingId;
      }

      id = R.id.tv_save_subtitle;
      TextView tvSaveSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSaveSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_save_title;
      TextView tvSaveTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSaveTitle == null) {
        break missingId;
      }

      // Casting requires a FrameLayout root; another root type fails with ClassCastException after
      // all eight lookups pass.
      return new DialogSaveRecordingBinding((FrameLayout) rootView, btnDiscard, btnSave,
          etScriptName, tilScriptName, tvSaveNameHint, tvSaveSteps, tvSaveSubtitle, tvSaveTitle);
    }
    // Converts the id held at the break into its resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
