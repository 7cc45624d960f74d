/*
 * Binds item_vip_plan, a MaterialCardView root with a buy button and two text views. Both inflate
 * overloads end in bind, which finds the three children by id and builds the binding through the
 * private constructor, or throws when one is absent.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.brivario.zidongdianji.R;

public final class ItemVipPlanBinding implements ViewBinding {
  @Override
  @NonNull
  public final MaterialCardView getRoot() {
    return rootView;
  }

  public static ItemVipPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then adding means the returned binding always wraps the card, not the
    // parent. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_vip_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemVipPlanBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.btn_buy;
      // btn_buy is checked first, so a layout lacking both btn_buy and tv_plan_name reports
      // btn_buy.
      MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.tv_plan_meta;
      TextView tvPlanMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanMeta == null) {
        break missingId;
      }

      id = R.id.tv_plan_name;
      TextView tvPlanName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanName == null) {
        break missingId;
      }

      // All three lookups have succeeded at this point; the root cast requires the layout root to
      // be a MaterialCardView.
      return new ItemVipPlanBinding((MaterialCardView) rootView, btnBuy, tvPlanMeta, tvPlanName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static ItemVipPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  private final MaterialCardView rootView;

  public final MaterialButton btnBuy;

  public final TextView tvPlanMeta;

  public final TextView tvPlanName;

  /**
   * Reachable only from bind, so every field is set to a view that passed its null check.
   */
  private ItemVipPlanBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnBuy,
      @NonNull TextView tvPlanMeta, @NonNull TextView tvPlanName) {
    this.rootView = rootView;
    this.btnBuy = btnBuy;
    this.tvPlanMeta = tvPlanMeta;
    this.tvPlanName = tvPlanName;
  }
}
