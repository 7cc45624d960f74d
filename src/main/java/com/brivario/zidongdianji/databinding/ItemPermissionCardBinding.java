/*
 * Binds the item_permission_card layout, whose root is a ConstraintLayout, to typed references for
 * nine child views. inflate creates the tree and hands its root to bind. bind searches each id in
 * a fixed order and returns a holder that never changes, but only when all nine views are present.
 * Otherwise it throws NullPointerException naming the first absent id.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.brivario.zidongdianji.R;

public final class ItemPermissionCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Barrier is a ConstraintLayout helper that is still a View with its own id, so bind requires
   * it just like every visible child.
   */
  @NonNull
  public final Barrier barrierPermissionAction;

  @NonNull
  public final MaterialButton buttonPermissionAction;

  /**
   * This field and chipPermissionStatus are typed TextView, so only TextView methods are available
   * on them without a cast.
   */
  @NonNull
  public final TextView buttonPermissionSecondary;

  @NonNull
  public final TextView chipPermissionStatus;

  @NonNull
  public final FrameLayout iconPermissionContainer;

  @NonNull
  public final ImageView imagePermissionIcon;

  @NonNull
  public final SwitchMaterial switchPermissionAction;

  @NonNull
  public final TextView textPermissionSummary;

  @NonNull
  public final TextView textPermissionTitle;

  /**
   * Private; bind is the only caller, so no instance exists with a missing view.
   */
  private ItemPermissionCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierPermissionAction, @NonNull MaterialButton buttonPermissionAction,
      @NonNull TextView buttonPermissionSecondary, @NonNull TextView chipPermissionStatus,
      @NonNull FrameLayout iconPermissionContainer, @NonNull ImageView imagePermissionIcon,
      @NonNull SwitchMaterial switchPermissionAction, @NonNull TextView textPermissionSummary,
      @NonNull TextView textPermissionTitle) {
    this.rootView = rootView;
    this.barrierPermissionAction = barrierPermissionAction;
    this.buttonPermissionAction = buttonPermissionAction;
    this.buttonPermissionSecondary = buttonPermissionSecondary;
    this.chipPermissionStatus = chipPermissionStatus;
    this.iconPermissionContainer = iconPermissionContainer;
    this.imagePermissionIcon = imagePermissionIcon;
    this.switchPermissionAction = switchPermissionAction;
    this.textPermissionSummary = textPermissionSummary;
    this.textPermissionTitle = textPermissionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPermissionCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes are not applied as layout params, and the
    // caller attaches the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPermissionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the card's own root rather than parent; a non-null parent
    // still shapes the root's layout params.
    View root = inflater.inflate(R.layout.item_permission_card, parent, false);
    // attachToParent true with a null parent fails at addView, so callers that attach must supply
    // the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPermissionCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is set just before each lookup, on a break it holds the failing id. If
    // chip_permission_status were absent, the three ids before it would have been found, and the
    // message would name chip_permission_status.
    missingId: {
      id = R.id.barrier_permission_action;
      Barrier barrierPermissionAction = ViewBindings.findChildViewById(rootView, id);
      if (barrierPermissionAction == null) {
        break missingId;
      }

      id = R.id.button_permission_action;
      MaterialButton buttonPermissionAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonPermissionAction == null) {
        break missingId;
      }

      id = R.id.button_permission_secondary;
      TextView buttonPermissionSecondary = ViewBindings.findChildViewById(rootView, id);
      if (buttonPermissionSecondary == null) {
        break missingId;
      }

      id = R.id.chip_permission_status;
      TextView chipPermissionStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipPermissionStatus == null) {
        break missingId;
      }

      id = R.id.icon_permission_container;
      FrameLayout iconPermissionContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconPermissionContainer == null) {
        break missingId;
      }

      id = R.id.image_permission_icon;
      ImageView imagePermissionIcon = ViewBindings.findChildViewById(rootView, id);
      if (imagePermissionIcon == null) {
        break missingId;
      }

      id = R.id.switch_permission_action;
      SwitchMaterial switchPermissionAction = ViewBindings.findChildViewById(rootView, id);
      if (switchPermissionAction == null) {
        break missingId;
      }

      id = R.id.text_permission_summary;
      TextView textPermissionSummary = ViewBindings.findChildViewById(rootView, id);
      if (textPermissionSummary == null) {
        break missingId;
      }

      id = R.id.text_permission_title;
      TextView textPermissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textPermissionTitle == null) {
        break missingId;
      }

      // The cast requires rootView to be a ConstraintLayout; any other root throws
      // ClassCastException, but only after all nine lookups pass.
      return new ItemPermissionCardBinding((ConstraintLayout) rootView, barrierPermissionAction,
          buttonPermissionAction, buttonPermissionSecondary, chipPermissionStatus,
          iconPermissionContainer, imagePermissionIcon, switchPermissionAction,
          textPermissionSummary, textPermissionTitle);
    }
    // getResourceName turns the numeric id into a package-qualified name, so the message shows
    // which layout id is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
