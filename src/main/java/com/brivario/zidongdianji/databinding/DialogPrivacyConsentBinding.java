/*
 * Binds the privacy consent dialog, whose root is a ScrollView containing agree and disagree text
 * views, a shield icon text view, a LinearLayout of points, and four text views for the agreement
 * line, operator, subtitle and title. Callers create it through inflate or bind. bind resolves all
 * eight children by ID before constructing, so the binding either holds every view or is never
 * created. A layout missing any of them yields a NullPointerException naming the first absent ID
 * in lookup order.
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

import com.brivario.zidongdianji.R;

public final class DialogPrivacyConsentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Agree and disagree are bound as TextView, so any TextView subclass under these IDs satisfies
   * bind.
   */
  @NonNull
  public final TextView btnPrivacyAgree;

  @NonNull
  public final TextView btnPrivacyDisagree;

  @NonNull
  public final TextView iconPrivacyShield;

  /**
   * The only child bound as a LinearLayout; none of the panel's own children have fields in this
   * binding.
   */
  @NonNull
  public final LinearLayout panelPrivacyPoints;

  @NonNull
  public final TextView textPrivacyAgreementLine;

  @NonNull
  public final TextView textPrivacyOperator;

  @NonNull
  public final TextView textPrivacySubtitle;

  @NonNull
  public final TextView textPrivacyTitle;

  private DialogPrivacyConsentBinding(@NonNull ScrollView rootView,
      @NonNull TextView btnPrivacyAgree, @NonNull TextView btnPrivacyDisagree,
      @NonNull TextView iconPrivacyShield, @NonNull LinearLayout panelPrivacyPoints,
      @NonNull TextView textPrivacyAgreementLine, @NonNull TextView textPrivacyOperator,
      @NonNull TextView textPrivacySubtitle, @NonNull TextView textPrivacyTitle) {
    this.rootView = rootView;
    this.btnPrivacyAgree = btnPrivacyAgree;
    this.btnPrivacyDisagree = btnPrivacyDisagree;
    this.iconPrivacyShield = iconPrivacyShield;
    this.panelPrivacyPoints = panelPrivacyPoints;
    this.textPrivacyAgreementLine = textPrivacyAgreementLine;
    this.textPrivacyOperator = textPrivacyOperator;
    this.textPrivacySubtitle = textPrivacySubtitle;
    this.textPrivacyTitle = textPrivacyTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only shapes the root's layout parameters; addView
    // attaches it when attachToParent is true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_privacy_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyConsentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go agree, disagree, shield icon, points panel, then the four text lines; if
    // panel_privacy_points is absent, the four later lookups are skipped and the message names
    // that panel.
    missingId: {
      id = R.id.btn_privacy_agree;
      TextView btnPrivacyAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyAgree == null) {
        break missingId;
      }

      id = R.id.btn_privacy_disagree;
      TextView btnPrivacyDisagree = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyDisagree == null) {
        break missingId;
      }

      id = R.id.icon_privacy_shield;
      TextView iconPrivacyShield = ViewBindings.findChildViewById(rootView, id);
      if (iconPrivacyShield == null) {
        break missingId;
      }

      id = R.id.panel_privacy_points;
      LinearLayout panelPrivacyPoints = ViewBindings.findChildViewById(rootView, id);
      if (panelPrivacyPoints == null) {
        break missingId;
      }

      id = R.id.text_privacy_agreement_line;
      TextView textPrivacyAgreementLine = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacyAgreementLine == null) {
        break missingId;
      }

      id = R.id.text_privacy_operator;
      TextView textPrivacyOperator = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacyOperator == null) {
        break missingId;
      }

      id = R.id.text_privacy_subtitle;
      TextView textPrivacySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacySubtitle == null) {
        break missingId;
      }

      id = R.id.text_privacy_title;
      TextView textPrivacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacyTitle == null) {
        break missingId;
      }

      // The cast to ScrollView happens only after all eight lookups succeed, so a wrong root type
      // surfaces as ClassCastException rather than as a missing-ID error.
      return new DialogPrivacyConsentBinding((ScrollView) rootView, btnPrivacyAgree,
          btnPrivacyDisagree, iconPrivacyShield, panelPrivacyPoints, textPrivacyAgreementLine,
          textPrivacyOperator, textPrivacySubtitle, textPrivacyTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
