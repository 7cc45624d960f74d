/*
 * Binds the fragment_permission_guide layout, whose ScrollView root holds a button, a text view
 * and four card subtrees. Unlike a flat binding, bind wraps each card view it finds in a nested
 * ItemPermissionCardBinding, so callers reach a card's inner views through that field. The private
 * constructor is reached only after all six lookups succeed and each card has been bound.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brivario.zidongdianji.R;

public final class FragmentPermissionGuideBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnStart;

  /**
   * All four card fields share one binding type, but each wraps the subtree found under its own
   * card id.
   */
  @NonNull
  public final ItemPermissionCardBinding cardA11y;

  @NonNull
  public final ItemPermissionCardBinding cardBattery;

  @NonNull
  public final ItemPermissionCardBinding cardKeepAlive;

  @NonNull
  public final ItemPermissionCardBinding cardOverlay;

  @NonNull
  public final TextView tvHint;

  /**
   * Takes the nested card bindings rather than the raw card views and stores every argument
   * unchanged.
   */
  private FragmentPermissionGuideBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnStart, @NonNull ItemPermissionCardBinding cardA11y,
      @NonNull ItemPermissionCardBinding cardBattery,
      @NonNull ItemPermissionCardBinding cardKeepAlive,
      @NonNull ItemPermissionCardBinding cardOverlay, @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.cardA11y = cardA11y;
    this.cardBattery = cardBattery;
    this.cardKeepAlive = cardKeepAlive;
    this.cardOverlay = cardOverlay;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching.
   */
  @NonNull
  public static FragmentPermissionGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params to the inflater. Attaching is done by hand when
   * attachToParent is true, which needs a non-null parent.
   */
  @NonNull
  public static FragmentPermissionGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_permission_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each card id is looked up as a plain View, because only its presence is checked here. The
   * nested bind runs on it at once, before the next lookup, so if that nested bind throws, the
   * later ids are never searched.
   */
  @NonNull
  public static FragmentPermissionGuideBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.btn_start;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.card_a11y;
      View cardA11y = ViewBindings.findChildViewById(rootView, id);
      if (cardA11y == null) {
        break missingId;
      }
      ItemPermissionCardBinding binding_cardA11y = ItemPermissionCardBinding.bind(cardA11y);

      id = R.id.card_battery;
      View cardBattery = ViewBindings.findChildViewById(rootView, id);
      if (cardBattery == null) {
        break missingId;
      }
      ItemPermissionCardBinding binding_cardBattery = ItemPermissionCardBinding.bind(cardBattery);

      id = R.id.card_keep_alive;
      View cardKeepAlive = ViewBindings.findChildViewById(rootView, id);
      if (cardKeepAlive == null) {
        break missingId;
      }
      ItemPermissionCardBinding binding_cardKeepAlive = ItemPermissionCardBinding.bind(cardKeepAlive);

      id = R.id.card_overlay;
      View cardOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cardOverlay == null) {
        break missingId;
      }
      ItemPermissionCardBinding binding_cardOverlay = ItemPermissionCardBinding.bind(cardOverlay);

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ScrollView. The constructor receives the
      // four nested bindings in place of the card views.
      return new FragmentPermissionGuideBinding((ScrollView) rootView, btnStart,
          binding_cardA11y, binding_cardBattery, binding_cardKeepAlive, binding_cardOverlay, tvHint);
    }
    // Reached only through a break, with id naming the first absent view; a missing card is
    // reported here by its card id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
