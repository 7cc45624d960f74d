/*
 * Wraps the inflated legal-document layout, holding typed references to its back button, scroll
 * view, two text views and web view. Callers get an instance from either inflate overload, which
 * inflates the layout and hands the root to bind, or they call bind directly on a root they
 * already have. bind resolves every child before construction, so a returned binding never holds a
 * null field; a missing child aborts with a NullPointerException instead.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brivario.zidongdianji.R;

public final class ActivityLegalDocumentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final ScrollView scrollText;

  @NonNull
  public final TextView textContent;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final WebView webContent;

  /**
   * Private so that bind is the only way to create an instance; it stores views that bind has
   * already found and checked for null.
   */
  private ActivityLegalDocumentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull ScrollView scrollText,
      @NonNull TextView textContent, @NonNull TextView textTitle, @NonNull WebView webContent) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.scrollText = scrollText;
    this.textContent = textContent;
    this.textTitle = textTitle;
    this.webContent = webContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLegalDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLegalDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the parent only supplies layout
    // parameters here and the addView below does the attaching; parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_legal_document, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLegalDocumentBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so on a break id still names the view that failed; if
    // text_title and web_content are both absent, the search stops at text_title and only that
    // name reaches the message.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.scroll_text;
      ScrollView scrollText = ViewBindings.findChildViewById(rootView, id);
      if (scrollText == null) {
        break missingId;
      }

      id = R.id.text_content;
      TextView textContent = ViewBindings.findChildViewById(rootView, id);
      if (textContent == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.web_content;
      WebView webContent = ViewBindings.findChildViewById(rootView, id);
      if (webContent == null) {
        break missingId;
      }

      return new ActivityLegalDocumentBinding((LinearLayout) rootView, btnBack, scrollText,
          textContent, textTitle, webContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
