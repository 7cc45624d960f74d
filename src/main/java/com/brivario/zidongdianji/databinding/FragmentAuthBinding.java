/*
 * Holds direct references to the 27 named child views of the fragment_auth layout, plus its
 * ScrollView root, so callers read them as fields instead of repeating lookups. Either inflate
 * overload builds the view tree from that layout and hands the root to bind. bind searches for
 * each id in a fixed order and stops at the first one that is absent. Only bind calls the private
 * constructor, and only after every lookup succeeds, so a returned binding never holds a null
 * field. All fields are final, so one binding stays tied to the single tree it was made from, and
 * inflating again yields a new binding.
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
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brivario.zidongdianji.R;

public final class FragmentAuthBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot. It is typed as
   * ScrollView because bind casts the root to that type before building the binding.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * This button, like every public field below, points into the tree under rootView and is
   * assigned once in the constructor. The declared type must match the layout entry, or the typed
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton btnLoginCode;

  @NonNull
  public final MaterialButton btnLoginPwd;

  @NonNull
  public final MaterialButton btnPickSavedAccount;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnSendCodeLogin;

  @NonNull
  public final MaterialButton btnSendCodeReg;

  @NonNull
  public final MaterialButton btnToggleCodeMode;

  @NonNull
  public final MaterialButton btnToggleRegMode;

  @NonNull
  public final MaterialButton btnWechat;

  @NonNull
  public final MaterialCheckBox cbRememberPassword;

  @NonNull
  public final TextInputEditText etCodeAccount;

  @NonNull
  public final TextInputEditText etCodeOtp;

  @NonNull
  public final TextInputEditText etPwdAccount;

  @NonNull
  public final TextInputEditText etPwdPassword;

  @NonNull
  public final TextInputEditText etRegAccount;

  @NonNull
  public final TextInputEditText etRegConfirm;

  @NonNull
  public final TextInputEditText etRegNickname;

  @NonNull
  public final TextInputEditText etRegOtp;

  @NonNull
  public final TextInputEditText etRegPassword;

  /**
   * The three LinearLayout panels are plain containers here. This class never changes their
   * visibility, so showing or hiding any of them is left to the caller.
   */
  @NonNull
  public final LinearLayout panelCode;

  @NonNull
  public final LinearLayout panelPassword;

  @NonNull
  public final LinearLayout panelRegister;

  @NonNull
  public final TabLayout tabAuth;

  /**
   * The TextInputLayout fields are held separately from the TextInputEditText fields. bind finds
   * each by its own id, so both the wrapper and the text field must carry an id in the layout, or
   * bind fails.
   */
  @NonNull
  public final TextInputLayout tilCodeAccount;

  @NonNull
  public final TextInputLayout tilPwdAccount;

  @NonNull
  public final TextInputLayout tilRegAccount;

  @NonNull
  public final TextView tvAuthMsg;

  /**
   * Stores each argument unchanged. Many neighbouring parameters share a type, such as nine
   * MaterialButtons in a row, so swapping two would still compile but bind the wrong view; the
   * argument order must match the single call in bind.
   */
  private FragmentAuthBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLoginCode,
      @NonNull MaterialButton btnLoginPwd, @NonNull MaterialButton btnPickSavedAccount,
      @NonNull MaterialButton btnRegister, @NonNull MaterialButton btnSendCodeLogin,
      @NonNull MaterialButton btnSendCodeReg, @NonNull MaterialButton btnToggleCodeMode,
      @NonNull MaterialButton btnToggleRegMode, @NonNull MaterialButton btnWechat,
      @NonNull MaterialCheckBox cbRememberPassword, @NonNull TextInputEditText etCodeAccount,
      @NonNull TextInputEditText etCodeOtp, @NonNull TextInputEditText etPwdAccount,
      @NonNull TextInputEditText etPwdPassword, @NonNull TextInputEditText etRegAccount,
      @NonNull TextInputEditText etRegConfirm, @NonNull TextInputEditText etRegNickname,
      @NonNull TextInputEditText etRegOtp, @NonNull TextInputEditText etRegPassword,
      @NonNull LinearLayout panelCode, @NonNull LinearLayout panelPassword,
      @NonNull LinearLayout panelRegister, @NonNull TabLayout tabAuth,
      @NonNull TextInputLayout tilCodeAccount, @NonNull TextInputLayout tilPwdAccount,
      @NonNull TextInputLayout tilRegAccount, @NonNull TextView tvAuthMsg) {
    this.rootView = rootView;
    this.btnLoginCode = btnLoginCode;
    this.btnLoginPwd = btnLoginPwd;
    this.btnPickSavedAccount = btnPickSavedAccount;
    this.btnRegister = btnRegister;
    this.btnSendCodeLogin = btnSendCodeLogin;
    this.btnSendCodeReg = btnSendCodeReg;
    this.btnToggleCodeMode = btnToggleCodeMode;
    this.btnToggleRegMode = btnToggleRegMode;
    this.btnWechat = btnWechat;
    this.cbRememberPassword = cbRememberPassword;
    this.etCodeAccount = etCodeAccount;
    this.etCodeOtp = etCodeOtp;
    this.etPwdAccount = etPwdAccount;
    this.etPwdPassword = etPwdPassword;
    this.etRegAccount = etRegAccount;
    this.etRegConfirm = etRegConfirm;
    this.etRegNickname = etRegNickname;
    this.etRegOtp = etRegOtp;
    this.etRegPassword = etRegPassword;
    this.panelCode = panelCode;
    this.panelPassword = panelPassword;
    this.panelRegister = panelRegister;
    this.tabAuth = tabAuth;
    this.tilCodeAccount = tilCodeAccount;
    this.tilPwdAccount = tilPwdAccount;
    this.tilRegAccount = tilRegAccount;
    this.tvAuthMsg = tvAuthMsg;
  }

  /**
   * Returns the exact view that was passed to bind; every public field lives somewhere below it.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is left
   * unattached; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so it can build matching layout params, always with
   * attaching turned off. The root is then added by hand when attachToParent is true, so a true
   * flag needs a non-null parent. Either way, the result comes from bind on the new root.
   */
  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child below rootView and breaks out of the labeled block at the first
   * null, leaving id at the failed lookup. Ids after the failure are never searched, and no partly
   * filled binding is ever built.
   */
  @NonNull
  public static FragmentAuthBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    // A break missingId skips the return at the end of the block and lands on the error path
    // below, with id unchanged.
    missingId: {
      id = R.id.btn_login_code;
      MaterialButton btnLoginCode = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginCode == null) {
        break missingId;
      }

      id = R.id.btn_login_pwd;
      MaterialButton btnLoginPwd = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPwd == null) {
        break missingId;
      }

      id = R.id.btn_pick_saved_account;
      MaterialButton btnPickSavedAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnPickSavedAccount == null) {
        break missingId;
      }

      id = R.id.btn_register;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btn_send_code_login;
      MaterialButton btnSendCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCodeLogin == null) {
        break missingId;
      }

      id = R.id.btn_send_code_reg;
      MaterialButton btnSendCodeReg = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCodeReg == null) {
        break missingId;
      }

      id = R.id.btn_toggle_code_mode;
      MaterialButton btnToggleCodeMode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleCodeMode == null) {
        break missingId;
      }

      id = R.id.btn_toggle_reg_mode;
      MaterialButton btnToggleRegMode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleRegMode == null) {
        break missingId;
      }

      id = R.id.btn_wechat;
      MaterialButton btnWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnWechat == null) {
        break missingId;
      }

      id = R.id.cb_remember_password;
      MaterialCheckBox cbRememberPassword = ViewBindings.findChildViewById(rootView, id);
      if (cbRememberPassword == null) {
        break missingId;
      }

      id = R.id.et_code_account;
      TextInputEditText etCodeAccount = ViewBindings.findChildViewById(rootView, id);
      if (etCodeAccount == null) {
        break missingId;
      }

      id = R.id.et_code_otp;
      TextInputEditText etCodeOtp = ViewBindings.findChildViewById(rootView, id);
      if (etCodeOtp == null) {
        break missingId;
      }

      id = R.id.et_pwd_account;
      TextInputEditText etPwdAccount = ViewBindings.findChildViewById(rootView, id);
      if (etPwdAccount == null) {
        break missingId;
      }

      id = R.id.et_pwd_password;
      TextInputEditText etPwdPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPwdPassword == null) {
        break missingId;
      }

      id = R.id.et_reg_account;
      TextInputEditText etRegAccount = ViewBindings.findChildViewById(rootView, id);
      if (etRegAccount == null) {
        break missingId;
      }

      id = R.id.et_reg_confirm;
      TextInputEditText etRegConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etRegConfirm == null) {
        break missingId;
      }

      id = R.id.et_reg_nickname;
      TextInputEditText etRegNickname = ViewBindings.findChildViewById(rootView, id);
      if (etRegNickname == null) {
        break missingId;
      }

      id = R.id.et_reg_otp;
      TextInputEditText etRegOtp = ViewBindings.findChildViewById(rootView, id);
      if (etRegOtp == null) {
        break missingId;
      }

      id = R.id.et_reg_password;
      TextInputEditText etRegPassword = ViewBindings.findChildViewById(rootView, id);
      if (etRegPassword == null) {
        break missingId;
      }

      id = R.id.panel_code;
      LinearLayout panelCode = ViewBindings.findChildViewById(rootView, id);
      if (panelCode == null) {
        break missingId;
      }

      id = R.id.panel_password;
      LinearLayout panelPassword = ViewBindings.findChildViewById(rootView, id);
      if (panelPassword == null) {
        break missingId;
      }

      id = R.id.panel_register;
      LinearLayout panelRegister = ViewBindings.findChildViewById(rootView, id);
      if (panelRegister == null) {
        break missingId;
      }

      // Worked case: if tab_auth is the first id absent, the 22 earlier lookups have all
      // succeeded, id equals R.id.tab_auth at the break, the exception names that id, and the four
      // ids after it are never searched.
      id = R.id.tab_auth;
      TabLayout tabAuth = ViewBindings.findChildViewById(rootView, id);
      if (tabAuth == null) {
        break missingId;
      }

      id = R.id.til_code_account;
      TextInputLayout tilCodeAccount = ViewBindings.findChildViewById(rootView, id);
      if (tilCodeAccount == null) {
        break missingId;
      }

      id = R.id.til_pwd_account;
      TextInputLayout tilPwdAccount = ViewBindings.findChildViewById(rootView, id);
      if (tilPwdAccount == null) {
        break missingId;
      }

      id = R.id.til_reg_account;
      TextInputLayout tilRegAccount = ViewBindings.findChildViewById(rootView, id);
      if (tilRegAccount == null) {
        break missingId;
      }

      id = R.id.tv_auth_msg;
      TextView tvAuthMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthMsg == null) {
        break missingId;
      }

      // Reached only when all 27 lookups passed. The cast assumes the layout's top element is a
      // ScrollView; any other type throws ClassCastException here, even though every child was
      // found.
      return new FragmentAuthBinding((ScrollView) rootView, btnLoginCode, btnLoginPwd,
          btnPickSavedAccount, btnRegister, btnSendCodeLogin, btnSendCodeReg, btnToggleCodeMode,
          btnToggleRegMode, btnWechat, cbRememberPassword, etCodeAccount, etCodeOtp, etPwdAccount,
          etPwdPassword, etRegAccount, etRegConfirm, etRegNickname, etRegOtp, etRegPassword,
          panelCode, panelPassword, panelRegister, tabAuth, tilCodeAccount, tilPwdAccount,
          tilRegAccount, tvAuthMsg);
    }
    // getResourceName turns the numeric id into its full name, in the form package:type/entry, so
    // the message shows the layout's id name instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller receives an exception and no binding object, so no code can work with a binding
    // that is missing a view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
