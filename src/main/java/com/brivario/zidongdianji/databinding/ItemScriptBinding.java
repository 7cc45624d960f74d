/*
 * Wraps the item_script layout by turning an inflated or existing root view into an object whose
 * final fields hold its six child views, so callers reach them without repeated lookups. Both
 * inflate overloads funnel into bind, which is the only path to the private constructor. If a
 * child is absent, bind throws instead of returning a partly filled object. The root must be a
 * MaterialCardView, and getRoot hands back that same object.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.brivario.zidongdianji.R;

public final class ItemScriptBinding implements ViewBinding {
  @Override
  @NonNull
  public final MaterialCardView getRoot() {
    return rootView;
  }

  public static ItemScriptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can build LayoutParams suited to it. Attaching is
    // done separately below, so attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_script, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemScriptBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends in an exception naming its id.
    int id;
    missingId: {
      // Ids are tried in this fixed order, so if btn_edit and tv_name are both absent, the
      // exception names btn_edit.
      id = R.id.btn_continue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      ImageButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btn_play;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a MaterialCardView; that
      // error is separate from the missing-id path.
      return new ItemScriptBinding((MaterialCardView) rootView, btnContinue, btnDelete, btnEdit,
          btnPlay, tvMeta, tvName);
    }
    // Reached only by a break, with id still holding the lookup that failed; getResourceName turns
    // it into a package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static ItemScriptBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into LayoutParams until the
    // view is added to a container.
    return inflate(inflater, null, false);
  }

  private final MaterialCardView rootView;

  public final MaterialButton btnContinue;

  public final ImageButton btnDelete;

  public final ImageButton btnEdit;

  public final ImageButton btnPlay;

  public final TextView tvMeta;

  public final TextView tvName;

  private ItemScriptBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnContinue,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnEdit, @NonNull ImageButton btnPlay,
      @NonNull TextView tvMeta, @NonNull TextView tvName
) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnPlay = btnPlay;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
  }
}
