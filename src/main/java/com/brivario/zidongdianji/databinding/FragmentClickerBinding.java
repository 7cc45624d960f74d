/*
 * Binds the fragment_clicker layout. Either inflate overload builds the tree from that resource
 * and passes its root to bind. bind finds eleven child views by id, fails on the first one absent,
 * and wraps them with the CoordinatorLayout root in one immutable object. The constructor is
 * private and is reached only after every lookup succeeds, so no field of a returned binding is
 * null. Each field's declared type must match its layout entry, or the typed assignment in bind
 * throws ClassCastException.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.brivario.zidongdianji.R;
import com.brivario.zidongdianji.ui.widget.PointCanvasView;

public final class FragmentClickerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnOverlay;

  @NonNull
  public final MaterialButton btnPickFullscreen;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * A custom view from the app's widget package. bind treats it like any other child and does no
   * setup on it.
   */
  @NonNull
  public final PointCanvasView canvas;

  @NonNull
  public final TextInputEditText etInterval;

  @NonNull
  public final TextInputEditText etRepeat;

  @NonNull
  public final TextInputEditText etTaskName;

  @NonNull
  public final FloatingActionButton fabAdd;

  /**
   * Two RecyclerViews are held. This class attaches no adapter or layout manager to either, so
   * both stay empty until the caller sets those.
   */
  @NonNull
  public final RecyclerView rvPoints;

  @NonNull
  public final RecyclerView rvScripts;

  /**
   * Copies each argument into its field unchanged. The order must match the single call in bind,
   * because several neighbouring parameters share a type.
   */
  private FragmentClickerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnOverlay, @NonNull MaterialButton btnPickFullscreen,
      @NonNull MaterialButton btnPlay, @NonNull MaterialButton btnSave,
      @NonNull PointCanvasView canvas, @NonNull TextInputEditText etInterval,
      @NonNull TextInputEditText etRepeat, @NonNull TextInputEditText etTaskName,
      @NonNull FloatingActionButton fabAdd, @NonNull RecyclerView rvPoints,
      @NonNull RecyclerView rvScripts) {
    this.rootView = rootView;
    this.btnOverlay = btnOverlay;
    this.btnPickFullscreen = btnPickFullscreen;
    this.btnPlay = btnPlay;
    this.btnSave = btnSave;
    this.canvas = canvas;
    this.etInterval = etInterval;
    this.etRepeat = etRepeat;
    this.etTaskName = etTaskName;
    this.fabAdd = fabAdd;
    this.rvPoints = rvPoints;
    this.rvScripts = rvScripts;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent, so the root is neither given container layout params
   * nor attached.
   */
  @NonNull
  public static FragmentClickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used by the inflater only for layout params. The root is added to the parent by
   * hand, and only when attachToParent is true, which requires a non-null parent.
   */
  @NonNull
  public static FragmentClickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_clicker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches below rootView for each id in the listed order. Example: if btn_overlay and
   * btn_pick_fullscreen are found but btn_play is not, the break leaves id equal to R.id.btn_play,
   * and the eight later ids are never searched.
   */
  @NonNull
  public static FragmentClickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.btn_overlay;
      MaterialButton btnOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlay == null) {
        break missingId;
      }

      id = R.id.btn_pick_fullscreen;
      MaterialButton btnPickFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_play;
      MaterialButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.canvas;
      PointCanvasView canvas = ViewBindings.findChildViewById(rootView, id);
      if (canvas == null) {
        break missingId;
      }

      id = R.id.et_interval;
      TextInputEditText etInterval = ViewBindings.findChildViewById(rootView, id);
      if (etInterval == null) {
        break missingId;
      }

      id = R.id.et_repeat;
      TextInputEditText etRepeat = ViewBindings.findChildViewById(rootView, id);
      if (etRepeat == null) {
        break missingId;
      }

      id = R.id.et_task_name;
      TextInputEditText etTaskName = ViewBindings.findChildViewById(rootView, id);
      if (etTaskName == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.rv_points;
      RecyclerView rvPoints = ViewBindings.findChildViewById(rootView, id);
      if (rvPoints == null) {
        break missingId;
      }

      id = R.id.rv_scripts;
      RecyclerView rvScripts = ViewBindings.findChildViewById(rootView, id);
      if (rvScripts == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a CoordinatorLayout; any other type throws
      // ClassCastException here, after all children were found.
      return new FragmentClickerBinding((CoordinatorLayout) rootView, btnOverlay,
          btnPickFullscreen, btnPlay, btnSave, canvas, etInterval, etRepeat, etTaskName, fabAdd,
          rvPoints, rvScripts);
    }
    // Resolved to its resource name so the message shows the layout's id name rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
