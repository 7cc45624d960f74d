/*
 * Binds the overlay_panel layout, a LinearLayout root with control buttons, repeat-count controls,
 * a gear with a badge and wrapper, grouping containers and a status text. inflate creates the tree
 * and defers to bind. bind looks up nineteen children by id in a fixed order and constructs the
 * binding only when all exist; the first absent id ends in an exception. The root is exposed
 * twice, through getRoot and the overlayRoot field, both holding the same LinearLayout, and every
 * field is final and set once by the private constructor.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivario.zidongdianji.R;

public final class OverlayPanelBinding implements ViewBinding {
  @Override
  @NonNull
  public final LinearLayout getRoot() {
    return rootView;
  }

  public static OverlayPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the inflater's return value as the panel root, which bind expects.
    // The parent, if given, only shapes LayoutParams, and attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.overlay_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static OverlayPanelBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends in an exception naming its id.
    int id;
    missingId: {
      id = R.id.btn_close;
      // The eleven action controls are typed TextView, so each id must sit on a TextView or a
      // subclass; any other class fails with ClassCastException on assignment.
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_pause_play;
      TextView btnPausePlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPausePlay == null) {
        break missingId;
      }

      id = R.id.btn_pause_record;
      TextView btnPauseRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseRecord == null) {
        break missingId;
      }

      id = R.id.btn_play;
      TextView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_repeat_minus;
      TextView btnRepeatMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatMinus == null) {
        break missingId;
      }

      id = R.id.btn_repeat_plus;
      TextView btnRepeatPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatPlus == null) {
        break missingId;
      }

      id = R.id.btn_select_script;
      TextView btnSelectScript = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectScript == null) {
        break missingId;
      }

      id = R.id.btn_start_record;
      TextView btnStartRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRecord == null) {
        break missingId;
      }

      id = R.id.btn_stop_play;
      TextView btnStopPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnStopPlay == null) {
        break missingId;
      }

      id = R.id.btn_stop_save;
      TextView btnStopSave = ViewBindings.findChildViewById(rootView, id);
      if (btnStopSave == null) {
        break missingId;
      }

      id = R.id.btn_toggle_vis;
      TextView btnToggleVis = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleVis == null) {
        break missingId;
      }

      id = R.id.overlay_chrome;
      LinearLayout overlayChrome = ViewBindings.findChildViewById(rootView, id);
      if (overlayChrome == null) {
        break missingId;
      }

      id = R.id.overlay_gear;
      // overlay_gear is the only ImageButton here and overlay_gear_wrap the only FrameLayout, so
      // changing either widget class in the layout breaks these casts.
      ImageButton overlayGear = ViewBindings.findChildViewById(rootView, id);
      if (overlayGear == null) {
        break missingId;
      }

      id = R.id.overlay_gear_badge;
      TextView overlayGearBadge = ViewBindings.findChildViewById(rootView, id);
      if (overlayGearBadge == null) {
        break missingId;
      }

      id = R.id.overlay_gear_wrap;
      FrameLayout overlayGearWrap = ViewBindings.findChildViewById(rootView, id);
      if (overlayGearWrap == null) {
        break missingId;
      }

      id = R.id.overlay_repeat_block;
      LinearLayout overlayRepeatBlock = ViewBindings.findChildViewById(rootView, id);
      if (overlayRepeatBlock == null) {
        break missingId;
      }

      // The root is not looked up by id, because findChildViewById searches the root's children
      // and their subtrees, so the root's own id would never match. Casting rootView directly
      // yields the same object that getRoot returns. The cast leaves id untouched, so if it fails
      // the error is a ClassCastException, not the missing-id message.
      LinearLayout overlayRoot = (LinearLayout) rootView;

      id = R.id.overlay_status;
      TextView overlayStatus = ViewBindings.findChildViewById(rootView, id);
      if (overlayStatus == null) {
        break missingId;
      }

      id = R.id.overlay_tools;
      LinearLayout overlayTools = ViewBindings.findChildViewById(rootView, id);
      if (overlayTools == null) {
        break missingId;
      }

      id = R.id.tv_repeat_count;
      // This is the last lookup. If overlay_status, overlay_tools or this view is missing, id was
      // reassigned after the root cast, so the message still names the right view.
      TextView tvRepeatCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeatCount == null) {
        break missingId;
      }

      return new OverlayPanelBinding((LinearLayout) rootView, btnClose, btnPausePlay, btnPauseRecord,
          btnPlay, btnRepeatMinus, btnRepeatPlus, btnSelectScript, btnStartRecord, btnStopPlay,
          btnStopSave, btnToggleVis, overlayChrome, overlayGear, overlayGearBadge, overlayGearWrap,
          overlayRepeatBlock, overlayRoot, overlayStatus, overlayTools, tvRepeatCount);
    }
    // Reached only by a break. For example, with btn_stop_save absent, the first nine ids resolve
    // and the message names btn_stop_save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static OverlayPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the panel's root layout_ attributes get no LayoutParams until it
    // is added to a container.
    return inflate(inflater, null, false);
  }

  private final LinearLayout rootView;

  public final TextView btnClose;

  public final TextView btnPausePlay;

  public final TextView btnPauseRecord;

  public final TextView btnPlay;

  public final TextView btnRepeatMinus;

  public final TextView btnRepeatPlus;

  public final TextView btnSelectScript;

  public final TextView btnStartRecord;

  public final TextView btnStopPlay;

  public final TextView btnStopSave;

  public final TextView btnToggleVis;

  public final LinearLayout overlayChrome;

  public final ImageButton overlayGear;

  public final TextView overlayGearBadge;

  public final FrameLayout overlayGearWrap;

  public final LinearLayout overlayRepeatBlock;

  /**
   * The same instance as rootView, exposed as a public field alongside getRoot.
   */
  public final LinearLayout overlayRoot;

  public final TextView overlayStatus;

  public final LinearLayout overlayTools;

  public final TextView tvRepeatCount;

  private OverlayPanelBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClose,
      @NonNull TextView btnPausePlay, @NonNull TextView btnPauseRecord, @NonNull TextView btnPlay,
      @NonNull TextView btnRepeatMinus, @NonNull TextView btnRepeatPlus,
      @NonNull TextView btnSelectScript, @NonNull TextView btnStartRecord,
      @NonNull TextView btnStopPlay, @NonNull TextView btnStopSave,
      @NonNull TextView btnToggleVis, @NonNull LinearLayout overlayChrome,
      @NonNull ImageButton overlayGear, @NonNull TextView overlayGearBadge,
      @NonNull FrameLayout overlayGearWrap, @NonNull LinearLayout overlayRepeatBlock,
      @NonNull LinearLayout overlayRoot, @NonNull TextView overlayStatus,
      @NonNull LinearLayout overlayTools, @NonNull TextView tvRepeatCount) {
    // Each parameter is stored unchanged; the constructor adds no checks because bind has already
    // rejected nulls.
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnPausePlay = btnPausePlay;
    this.btnPauseRecord = btnPauseRecord;
    this.btnPlay = btnPlay;
    this.btnRepeatMinus = btnRepeatMinus;
    this.btnRepeatPlus = btnRepeatPlus;
    this.btnSelectScript = btnSelectScript;
    this.btnStartRecord = btnStartRecord;
    this.btnStopPlay = btnStopPlay;
    this.btnStopSave = btnStopSave;
    this.btnToggleVis = btnToggleVis;
    this.overlayChrome = overlayChrome;
    this.overlayGear = overlayGear;
    this.overlayGearBadge = overlayGearBadge;
    this.overlayGearWrap = overlayGearWrap;
    this.overlayRepeatBlock = overlayRepeatBlock;
    this.overlayRoot = overlayRoot;
    this.overlayStatus = overlayStatus;
    this.overlayTools = overlayTools;
    this.tvRepeatCount = tvRepeatCount;
  }
}
