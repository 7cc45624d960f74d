/*
 * Holds typed references to the ten required child views of the fragment_vip layout and to its
 * ScrollView root. inflate builds the tree and passes its root to bind. bind looks up each id in
 * order and either returns a fully populated holder that never changes, or throws
 * NullPointerException for the first id it cannot find.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.brivario.zidongdianji.R;

public final class FragmentVipBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnGoLogin;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialCheckBox cbMembershipAgree;

  /**
   * Bound as a LinearLayout, so its ViewGroup methods such as addView are available without a
   * cast.
   */
  @NonNull
  public final LinearLayout llPlans;

  @NonNull
  public final TextView tvMembershipAgree;

  @NonNull
  public final TextView tvVipCompare;

  @NonNull
  public final TextView tvVipExpire;

  @NonNull
  public final TextView tvVipFeatures;

  @NonNull
  public final TextView tvVipMsg;

  @NonNull
  public final TextView tvVipStatus;

  /**
   * Private; only bind calls it, after every view has been found.
   */
  private FragmentVipBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnGoLogin,
      @NonNull MaterialButton btnLogout, @NonNull MaterialCheckBox cbMembershipAgree,
      @NonNull LinearLayout llPlans, @NonNull TextView tvMembershipAgree,
      @NonNull TextView tvVipCompare, @NonNull TextView tvVipExpire, @NonNull TextView tvVipFeatures,
      @NonNull TextView tvVipMsg, @NonNull TextView tvVipStatus) {
    this.rootView = rootView;
    this.btnGoLogin = btnGoLogin;
    this.btnLogout = btnLogout;
    this.cbMembershipAgree = cbMembershipAgree;
    this.llPlans = llPlans;
    this.tvMembershipAgree = tvMembershipAgree;
    this.tvVipCompare = tvVipCompare;
    this.tvVipExpire = tvVipExpire;
    this.tvVipFeatures = tvVipFeatures;
    this.tvVipMsg = tvVipMsg;
    this.tvVipStatus = tvVipStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVipBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root gets no layout params derived from a
    // parent and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater's return value as the layout root instead of parent; parent only
    // supplies layout params, and attaching happens next.
    View root = inflater.inflate(R.layout.fragment_vip, parent, false);
    // A true attachToParent needs a non-null parent, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVipBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before every lookup, so after a break it names the missing view; views
    // earlier in the order were found, and later ones were never searched.
    missingId: {
      id = R.id.btn_go_login;
      MaterialButton btnGoLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnGoLogin == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.cb_membership_agree;
      MaterialCheckBox cbMembershipAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbMembershipAgree == null) {
        break missingId;
      }

      id = R.id.ll_plans;
      LinearLayout llPlans = ViewBindings.findChildViewById(rootView, id);
      if (llPlans == null) {
        break missingId;
      }

      id = R.id.tv_membership_agree;
      TextView tvMembershipAgree = ViewBindings.findChildViewById(rootView, id);
      if (tvMembershipAgree == null) {
        break missingId;
      }

      id = R.id.tv_vip_compare;
      TextView tvVipCompare = ViewBindings.findChildViewById(rootView, id);
      if (tvVipCompare == null) {
        break missingId;
      }

      id = R.id.tv_vip_expire;
      TextView tvVipExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvVipExpire == null) {
        break missingId;
      }

      id = R.id.tv_vip_features;
      TextView tvVipFeatures = ViewBindings.findChildViewById(rootView, id);
      if (tvVipFeatures == null) {
        break missingId;
      }

      id = R.id.tv_vip_msg;
      TextView tvVipMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvVipMsg == null) {
        break missingId;
      }

      id = R.id.tv_vip_status;
      TextView tvVipStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVipStatus == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException even though all ten
      // lookups succeeded.
      return new FragmentVipBinding((ScrollView) rootView, btnGoLogin, btnLogout,
          cbMembershipAgree, llPlans, tvMembershipAgree, tvVipCompare, tvVipExpire, tvVipFeatures,
          tvVipMsg, tvVipStatus);
    }
    // For example, the message reads "Missing required view with ID:
    // com.brivario.zidongdianji:id/ll_plans".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
