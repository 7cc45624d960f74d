/*
 * Binds the fragment_recorder layout: three buttons, one RecyclerView and two TextViews under a
 * CoordinatorLayout root. Either inflate overload builds the tree and passes the root to bind,
 * which finds the six ids in order and throws on the first absent one. Only then is the private
 * constructor called, so no field is ever null. The binding only holds references and sets no
 * text, listeners or adapter, so any link between views, such as between tvEmpty and rvScripts, is
 * left to the caller.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brivario.zidongdianji.R;

public final class FragmentRecorderBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnOpenOverlay;

  @NonNull
  public final MaterialButton btnRepeatMinus;

  @NonNull
  public final MaterialButton btnRepeatPlus;

  @NonNull
  public final RecyclerView rvScripts;

  /**
   * Both TextViews are plain references; this class never sets their text.
   */
  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvRepeat;

  /**
   * Stores each argument unchanged. The three MaterialButton parameters sit next to each other, so
   * their order must match the call in bind.
   */
  private FragmentRecorderBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnOpenOverlay, @NonNull MaterialButton btnRepeatMinus,
      @NonNull MaterialButton btnRepeatPlus, @NonNull RecyclerView rvScripts,
      @NonNull TextView tvEmpty, @NonNull TextView tvRepeat) {
    this.rootView = rootView;
    this.btnOpenOverlay = btnOpenOverlay;
    this.btnRepeatMinus = btnRepeatMinus;
    this.btnRepeatPlus = btnRepeatPlus;
    this.rvScripts = rvScripts;
    this.tvEmpty = tvEmpty;
    this.tvRepeat = tvRepeat;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching.
   */
  @NonNull
  public static FragmentRecorderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params. The root is added to it by hand when attachToParent is
   * true, which needs a non-null parent.
   */
  @NonNull
  public static FragmentRecorderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_recorder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if only tv_repeat is absent, the first five lookups succeed, id ends as
   * R.id.tv_repeat, and the exception names that id, so no binding is returned.
   */
  @NonNull
  public static FragmentRecorderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.btn_open_overlay;
      MaterialButton btnOpenOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenOverlay == null) {
        break missingId;
      }

      id = R.id.btn_repeat_minus;
      MaterialButton btnRepeatMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatMinus == null) {
        break missingId;
      }

      id = R.id.btn_repeat_plus;
      MaterialButton btnRepeatPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatPlus == null) {
        break missingId;
      }

      id = R.id.rv_scripts;
      RecyclerView rvScripts = ViewBindings.findChildViewById(rootView, id);
      if (rvScripts == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_repeat;
      TextView tvRepeat = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeat == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a CoordinatorLayout; any other root type
      // throws ClassCastException here.
      return new FragmentRecorderBinding((CoordinatorLayout) rootView, btnOpenOverlay,
          btnRepeatMinus, btnRepeatPlus, rvScripts, tvEmpty, tvRepeat);
    }
    // The numeric id is resolved to its resource name so the message shows which layout id is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
