/*
 * Binds the repeat-count dialog layout, whose root is a LinearLayout, to ten typed fields: three
 * action views, four chip views, a number field and a preview text. inflate either leaves the new
 * root detached or adds it to a given parent, then hands it to bind, which searches for each view
 * by id exactly once. A missing view aborts construction with an exception, so a returned instance
 * never carries a null field and callers can use every field without checks.
 */
package com.brivario.zidongdianji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivario.zidongdianji.R;

public final class DialogRepeatCountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The buttons and chips are declared as TextView, not as a button class, so callers get only
   * TextView methods on them without a cast.
   */
  @NonNull
  public final TextView btnRepeatCancel;

  @NonNull
  public final TextView btnRepeatCollapse;

  @NonNull
  public final TextView btnRepeatOk;

  @NonNull
  public final TextView chipRepeat0;

  @NonNull
  public final TextView chipRepeat1;

  @NonNull
  public final TextView chipRepeat10;

  @NonNull
  public final TextView chipRepeat100;

  @NonNull
  public final TextView chipRepeat50;

  @NonNull
  public final EditText etRepeatCount;

  @NonNull
  public final TextView tvRepeatPreview;

  private DialogRepeatCountBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnRepeatCancel, @NonNull TextView btnRepeatCollapse,
      @NonNull TextView btnRepeatOk, @NonNull TextView chipRepeat0, @NonNull TextView chipRepeat1,
      @NonNull TextView chipRepeat10, @NonNull TextView chipRepeat100,
      @NonNull TextView chipRepeat50, @NonNull EditText etRepeatCount,
      @NonNull TextView tvRepeatPreview) {
    this.rootView = rootView;
    this.btnRepeatCancel = btnRepeatCancel;
    this.btnRepeatCollapse = btnRepeatCollapse;
    this.btnRepeatOk = btnRepeatOk;
    this.chipRepeat0 = chipRepeat0;
    this.chipRepeat1 = chipRepeat1;
    this.chipRepeat10 = chipRepeat10;
    this.chipRepeat100 = chipRepeat100;
    this.chipRepeat50 = chipRepeat50;
    this.etRepeatCount = etRepeatCount;
    this.tvRepeatPreview = tvRepeatPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRepeatCountBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, the only workable pairing when no
    // container exists.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRepeatCountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the inflated root rather than parent, so bind always
    // receives the layout's own root; parent, when given, only shapes its LayoutParams.
    View root = inflater.inflate(R.layout.dialog_repeat_count, parent, false);
    // attachToParent true demands a non-null parent, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRepeatCountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup stores its id first, so a break leaves id naming the view that was not found;
      // with several absent, the earliest in this order, such as btn_repeat_cancel before
      // chip_repeat_0, is reported.
      id = R.id.btn_repeat_cancel;
      TextView btnRepeatCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatCancel == null) {
        break missingId;
      }

      id = R.id.btn_repeat_collapse;
      TextView btnRepeatCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatCollapse == null) {
        break missingId;
      }

      id = R.id.btn_repeat_ok;
      TextView btnRepeatOk = ViewBindings.findChildViewById(rootView, id);
      if (btnRepeatOk == null) {
        break missingId;
      }

      id = R.id.chip_repeat_0;
      TextView chipRepeat0 = ViewBindings.findChildViewById(rootView, id);
      if (chipRepeat0 == null) {
        break missingId;
      }

      id = R.id.chip_repeat_1;
      TextView chipRepeat1 = ViewBindings.findChildViewById(rootView, id);
      if (chipRepeat1 == null) {
        break missingId;
      }

      id = R.id.chip_repeat_10;
      TextView chipRepeat10 = ViewBindings.findChildViewById(rootView, id);
      if (chipRepeat10 == null) {
        break missingId;
      }

      id = R.id.chip_repeat_100;
      TextView chipRepeat100 = ViewBindings.findChildViewById(rootView, id);
      if (chipRepeat100 == null) {
        break missingId;
      }

      id = R.id.chip_repeat_50;
      TextView chipRepeat50 = ViewBindings.findChildViewById(rootView, id);
      if (chipRepeat50 == null) {
        break missingId;
      }

      id = R.id.et_repeat_count;
      EditText etRepeatCount = ViewBindings.findChildViewById(rootView, id);
      if (etRepeatCount == null) {
        break missingId;
      }

      id = R.id.tv_repeat_preview;
      TextView tvRepeatPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeatPreview == null) {
        break missingId;
      }

      // All ten lookups succeeded; the cast needs a LinearLayout root and otherwise throws
      // ClassCastException.
      return new DialogRepeatCountBinding((LinearLayout) rootView, btnRepeatCancel,
          btnRepeatCollapse, btnRepeatOk, chipRepeat0, chipRepeat1, chipRepeat10, chipRepeat100,
          chipRepeat50, etRepeatCount, tvRepeatPreview);
    }
    // Only reached through a break; the numeric id is mapped to its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
