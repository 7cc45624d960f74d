/*
 * Turns the fragment_settings layout into one object that holds typed references to 28 of its
 * child views plus the ScrollView root. Either inflate overload creates the view tree and passes
 * its root to bind, and bind can also be called directly on a tree that already exists. bind looks
 * up every id in a fixed order and stops at the first one it cannot find. So a returned instance
 * always has every field non-null; otherwise bind throws NullPointerException naming that id. The
 * holder never changes after construction, and callers reach the views through the public fields
 * and getRoot.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.brivario.zidongdianji.R;

/**
 * Every view field is final and assigned once in the private constructor, so a reference read from
 * an instance stays the same view for the instance's whole life; the instance cannot be rebound to
 * another tree.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnDeleteAccount;

  @NonNull
  public final MaterialButton btnGoAuth;

  @NonNull
  public final MaterialButton btnGoGuide;

  @NonNull
  public final MaterialButton btnGoVip;

  @NonNull
  public final MaterialButton btnLoginInline;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnOpenCollection;

  @NonNull
  public final MaterialButton btnOpenPrivacy;

  @NonNull
  public final MaterialButton btnOpenSdk;

  @NonNull
  public final MaterialButton btnOpenTerms;

  @NonNull
  public final MaterialButton btnSaveSettings;

  @NonNull
  public final MaterialCardView cardAccount;

  /**
   * Typed as plain View, so only View methods are reachable on it without a cast.
   */
  @NonNull
  public final View dividerLogout;

  @NonNull
  public final TextInputEditText etOffsetX;

  @NonNull
  public final TextInputEditText etOffsetY;

  @NonNull
  public final RadioButton rbThemeBlue;

  @NonNull
  public final RadioButton rbThemeDark;

  @NonNull
  public final RadioButton rbThemeDefault;

  /**
   * The group and its three buttons are bound separately, so code can read the checked id from the
   * group or address one button directly.
   */
  @NonNull
  public final RadioGroup rgTheme;

  @NonNull
  public final SwitchMaterial swCrossApp;

  @NonNull
  public final SwitchMaterial swOffset;

  @NonNull
  public final TextView tvAccountName;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvLegalContact;

  @NonNull
  public final TextView tvLegalVersion;

  @NonNull
  public final TextView tvLoginAccount;

  @NonNull
  public final TextView tvPlanLine;

  @NonNull
  public final TextView tvVipExpire;

  /**
   * Private so that bind is the only path that builds an instance, which means every argument has
   * already passed its null check.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnDeleteAccount, @NonNull MaterialButton btnGoAuth,
      @NonNull MaterialButton btnGoGuide, @NonNull MaterialButton btnGoVip,
      @NonNull MaterialButton btnLoginInline, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnOpenCollection, @NonNull MaterialButton btnOpenPrivacy,
      @NonNull MaterialButton btnOpenSdk, @NonNull MaterialButton btnOpenTerms,
      @NonNull MaterialButton btnSaveSettings, @NonNull MaterialCardView cardAccount,
      @NonNull View dividerLogout, @NonNull TextInputEditText etOffsetX,
      @NonNull TextInputEditText etOffsetY, @NonNull RadioButton rbThemeBlue,
      @NonNull RadioButton rbThemeDark, @NonNull RadioButton rbThemeDefault,
      @NonNull RadioGroup rgTheme, @NonNull SwitchMaterial swCrossApp,
      @NonNull SwitchMaterial swOffset, @NonNull TextView tvAccountName, @NonNull TextView tvAvatar,
      @NonNull TextView tvLegalContact, @NonNull TextView tvLegalVersion,
      @NonNull TextView tvLoginAccount, @NonNull TextView tvPlanLine,
      @NonNull TextView tvVipExpire) {
    this.rootView = rootView;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnGoAuth = btnGoAuth;
    this.btnGoGuide = btnGoGuide;
    this.btnGoVip = btnGoVip;
    this.btnLoginInline = btnLoginInline;
    this.btnLogout = btnLogout;
    this.btnOpenCollection = btnOpenCollection;
    this.btnOpenPrivacy = btnOpenPrivacy;
    this.btnOpenSdk = btnOpenSdk;
    this.btnOpenTerms = btnOpenTerms;
    this.btnSaveSettings = btnSaveSettings;
    this.cardAccount = cardAccount;
    this.dividerLogout = dividerLogout;
    this.etOffsetX = etOffsetX;
    this.etOffsetY = etOffsetY;
    this.rbThemeBlue = rbThemeBlue;
    this.rbThemeDark = rbThemeDark;
    this.rbThemeDefault = rbThemeDefault;
    this.rgTheme = rgTheme;
    this.swCrossApp = swCrossApp;
    this.swOffset = swOffset;
    this.tvAccountName = tvAccountName;
    this.tvAvatar = tvAvatar;
    this.tvLegalContact = tvLegalContact;
    this.tvLegalVersion = tvLegalVersion;
    this.tvLoginAccount = tvLoginAccount;
    this.tvPlanLine = tvPlanLine;
    this.tvVipExpire = tvVipExpire;
  }

  /**
   * Returns the same object that was passed to bind and cast to ScrollView there.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate(inflater, null, false): with no parent, the root's layout attributes are
   * not turned into layout params, and the caller must attach getRoot() itself.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that LayoutInflater returns the inflated root itself rather than
    // parent; a non-null parent is still used to build the root's layout params, and attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // attachToParent true requires a non-null parent, because addView is then called on it; with
    // false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the freshly inflated root, so a layout lacking any of the 28 ids fails here
    // rather than later, at first use of a field.
    return bind(root);
  }

  /**
   * Accepts any root whose tree contains every required id. The root itself must be a ScrollView,
   * or the cast at the end throws ClassCastException after all lookups have succeeded.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before its lookup, so when a null result breaks out of this block, id
    // still holds the id that was not found and the code after the block can report it. Lookups
    // run in field-name order, so if both btn_go_auth and tv_avatar were missing, only btn_go_auth
    // would be named.
    missingId: {
      id = R.id.btn_delete_account;
      // The generic lookup takes MaterialButton from the variable's type; a view of another class
      // under this id would fail here with ClassCastException instead of yielding null.
      MaterialButton btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btn_go_auth;
      MaterialButton btnGoAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnGoAuth == null) {
        break missingId;
      }

      id = R.id.btn_go_guide;
      MaterialButton btnGoGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGoGuide == null) {
        break missingId;
      }

      id = R.id.btn_go_vip;
      MaterialButton btnGoVip = ViewBindings.findChildViewById(rootView, id);
      if (btnGoVip == null) {
        break missingId;
      }

      id = R.id.btn_login_inline;
      MaterialButton btnLoginInline = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginInline == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_open_collection;
      MaterialButton btnOpenCollection = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenCollection == null) {
        break missingId;
      }

      id = R.id.btn_open_privacy;
      MaterialButton btnOpenPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPrivacy == null) {
        break missingId;
      }

      id = R.id.btn_open_sdk;
      MaterialButton btnOpenSdk = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSdk == null) {
        break missingId;
      }

      id = R.id.btn_open_terms;
      MaterialButton btnOpenTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenTerms == null) {
        break missingId;
      }

      id = R.id.btn_save_settings;
      MaterialButton btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.card_account;
      MaterialCardView cardAccount = ViewBindings.findChildViewById(rootView, id);
      if (cardAccount == null) {
        break missingId;
      }

      id = R.id.divider_logout;
      View dividerLogout = ViewBindings.findChildViewById(rootView, id);
      if (dividerLogout == null) {
        break missingId;
      }

      id = R.id.et_offset_x;
      TextInputEditText etOffsetX = ViewBindings.findChildViewById(rootView, id);
      if (etOffsetX == null) {
        break missingId;
      }

      id = R.id.et_offset_y;
      TextInputEditText etOffsetY = ViewBindings.findChildViewById(rootView, id);
      if (etOffsetY == null) {
        break missingId;
      }

      id = R.id.rb_theme_blue;
      RadioButton rbThemeBlue = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeBlue == null) {
        break missingId;
      }

      id = R.id.rb_theme_dark;
      RadioButton rbThemeDark = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeDark == null) {
        break missingId;
      }

      id = R.id.rb_theme_default;
      RadioButton rbThemeDefault = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeDefault == null) {
        break missingId;
      }

      id = R.id.rg_theme;
      RadioGroup rgTheme = ViewBindings.findChildViewById(rootView, id);
      if (rgTheme == null) {
        break missingId;
      }

      id = R.id.sw_cross_app;
      SwitchMaterial swCrossApp = ViewBindings.findChildViewById(rootView, id);
      if (swCrossApp == null) {
        break missingId;
      }

      id = R.id.sw_offset;
      SwitchMaterial swOffset = ViewBindings.findChildViewById(rootView, id);
      if (swOffset == null) {
        break missingId;
      }

      id = R.id.tv_account_name;
      TextView tvAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountName == null) {
        break missingId;
      }

      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_legal_contact;
      TextView tvLegalContact = ViewBindings.findChildViewById(rootView, id);
      if (tvLegalContact == null) {
        break missingId;
      }

      id = R.id.tv_legal_version;
      TextView tvLegalVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvLegalVersion == null) {
        break missingId;
      }

      id = R.id.tv_login_account;
      TextView tvLoginAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginAccount == null) {
        break missingId;
      }

      id = R.id.tv_plan_line;
      TextView tvPlanLine = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanLine == null) {
        break missingId;
      }

      id = R.id.tv_vip_expire;
      TextView tvVipExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvVipExpire == null) {
        break missingId;
      }

      // Reached only when all 28 lookups returned non-null. The argument order must match the
      // constructor's parameter order, which lists the views alphabetically by field name.
      return new FragmentSettingsBinding((ScrollView) rootView, btnDeleteAccount, btnGoAuth,
          btnGoGuide, btnGoVip, btnLoginInline, btnLogout, btnOpenCollection, btnOpenPrivacy,
          btnOpenSdk, btnOpenTerms, btnSaveSettings, cardAccount, dividerLogout, etOffsetX,
          etOffsetY, rbThemeBlue, rbThemeDark, rbThemeDefault, rgTheme, swCrossApp, swOffset,
          tvAccountName, tvAvatar, tvLegalContact, tvLegalVersion, tvLoginAccount, tvPlanLine,
          tvVipExpire);
    }
    // Turns the numeric id into its full resource name for the message, for example
    // "com.brivario.zidongdianji:id/btn_logout".
    String missingId = rootView.getResources().getResourceName(id);
    // Reporting the resolved resource name means the crash message points at the layout id, not at
    // a later null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
