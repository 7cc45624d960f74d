/*
 * Drives the sign-in screen. It switches among three panels for password login, code login and
 * registration, checks the typed account and form locally, and then calls ServiceLocator.auth
 * inside the view's lifecycle scope. A successful login, registration or WeChat exchange goes
 * through onAuthResult, which refreshes entitlement, runs a login sync and leaves through
 * goIntoApp. WeChat login takes two steps: launchWechatLogin opens WeChat, and codes arriving on
 * WechatLoginBridge.results are handled by collectWechatResults while the view is started. All UI
 * access goes through a binding that exists only between onCreateView and onDestroyView, where the
 * cooldown and WeChat jobs are cancelled.
 */
package com.brivario.zidongdianji.ui.auth

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.auth.WechatLoginBridge
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.databinding.FragmentAuthBinding
import com.brivario.zidongdianji.util.AuthEmail
import com.brivario.zidongdianji.util.AuthPhone
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 登录 / 注册：密码 · 短信验证码 · 邮箱验证码 · 微信 */
class AuthFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws outside that
     * window, so startCooldown's loop, which can outlive a view, checks _binding directly instead.
     */
    private var _binding: FragmentAuthBinding? = null
    private val binding get() = _binding!!

    /** One cooldown per send-code button, so starting one leaves the other's countdown running. */
    private val cooldownJobs = mutableMapOf<Int, Job>()
    /**
     * Holds the running WeChat token exchange, so a newer code can cancel it and onDestroyView can
     * stop it.
     */
    private var wechatJob: Job? = null

    /** 避免同一微信 code 在请求进行中被重复换 token */
    private var wechatCodeInFlight: String? = null

    /**
     * In each flag, false means phone and true means email for its panel. The toggle buttons flip
     * the flag, the apply*ModeUi methods restyle the field, and the send, login and register paths
     * read it to pick the validator and the endpoint.
     */
    private var registerEmailMode = false
    private var codeLoginEmailMode = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAuthBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 已登录则直接进入应用
        if (ServiceLocator.session.isLoggedIn()) {
            goIntoApp()
            return
        }

        // The order in which tabs are added fixes the positions that showPanel maps: 0 is
        // password, 1 is code and 2 is register.
        binding.tabAuth.addTab(binding.tabAuth.newTab().setText(R.string.auth_tab_password))
        binding.tabAuth.addTab(binding.tabAuth.newTab().setText(R.string.auth_tab_code))
        binding.tabAuth.addTab(binding.tabAuth.newTab().setText(R.string.auth_tab_register))
        binding.tabAuth.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPanel(tab.position)
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        })
        // The first tab becomes selected when it is added, before the listener exists, so no
        // callback fires and the matching panel is shown here explicitly.
        showPanel(0)

        binding.btnToggleCodeMode.setOnClickListener {
            codeLoginEmailMode = !codeLoginEmailMode
            applyCodeLoginModeUi()
        }
        binding.btnToggleRegMode.setOnClickListener {
            registerEmailMode = !registerEmailMode
            applyRegisterModeUi()
        }
        // Runs once so the hints, input types and toggle labels match the initial phone mode
        // before any click.
        applyCodeLoginModeUi()
        applyRegisterModeUi()

        setupRememberCredentials()

        binding.btnLoginPwd.setOnClickListener { doPasswordLogin() }
        binding.btnSendCodeLogin.setOnClickListener { sendLoginCode() }
        binding.btnLoginCode.setOnClickListener { doCodeLogin() }
        binding.btnSendCodeReg.setOnClickListener { sendRegisterCode() }
        binding.btnRegister.setOnClickListener { doRegister() }
        binding.btnWechat.setOnClickListener { launchWechatLogin() }

        // This is reached only after the early return above, so a user who is already logged in
        // never subscribes to WeChat results.
        collectWechatResults()
    }

    /**
     * Links the remember checkbox to the session preference and pre-fills the password panel from
     * the saved credentials.
     */
    private fun setupRememberCredentials() {
        val session = ServiceLocator.session
        binding.cbRememberPassword.isChecked = session.getRememberPassword()
        binding.cbRememberPassword.setOnCheckedChangeListener { _, checked ->
            session.setRememberPassword(checked)
        }
        binding.btnPickSavedAccount.setOnClickListener { showSavedAccountPicker() }
        binding.etPwdAccount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Typing an account that has a saved credential fills in its password only when
                // the password field is empty. This listener therefore does not overwrite a
                // password the user has typed.
                val p = session.findCredential(s?.toString().orEmpty())
                if (p != null && binding.etPwdPassword.text.isNullOrEmpty()) {
                    binding.etPwdPassword.setText(p.password)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        refreshSavedAccountUi()
        // Fills in the first saved credential in the order the session lists them. Setting the
        // account fires the watcher above, and the password is then set explicitly. Checking the
        // box writes true back through the listener if the box was unchecked.
        session.listSavedCredentials().firstOrNull()?.let { credential ->
            binding.etPwdAccount.setText(credential.account)
            binding.etPwdPassword.setText(credential.password)
            binding.cbRememberPassword.isChecked = true
        }
    }

    private fun refreshSavedAccountUi() {
        val has = ServiceLocator.session.listSavedCredentials().isNotEmpty()
        binding.btnPickSavedAccount.visibility = if (has) View.VISIBLE else View.GONE
    }

    /**
     * If the list has emptied since the button was shown, the button is hidden and no empty dialog
     * opens.
     */
    private fun showSavedAccountPicker() {
        val pairs = ServiceLocator.session.listSavedCredentials()
        if (pairs.isEmpty()) {
            refreshSavedAccountUi()
            return
        }
        val labels = pairs.map { it.account }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.auth_pick_saved_title)
            .setItems(labels) { _, which ->
                val credential = pairs[which]
                binding.etPwdAccount.setText(credential.account)
                binding.etPwdPassword.setText(credential.password)
                binding.cbRememberPassword.isChecked = true
                // Selecting tab 0 fires onTabSelected only if it was not already selected, so
                // showPanel is also called directly to clear the message and show the panel either
                // way.
                binding.tabAuth.getTabAt(0)?.select()
                showPanel(0)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Called only after a successful password login. The checkbox state becomes the stored
     * preference, and the account is saved with this password or forgotten, so unchecking the box
     * removes an account stored earlier.
     */
    private fun persistCredentialsIfNeeded(account: String, password: String) {
        val session = ServiceLocator.session
        val want = binding.cbRememberPassword.isChecked
        session.setRememberPassword(want)
        if (want) {
            session.saveCredential(account, password)
        } else {
            session.removeCredential(account)
        }
        refreshSavedAccountUi()
    }

    /**
     * Shows one panel for indices 0 to 2, while any other index hides all three. Every switch
     * clears the message line.
     */
    private fun showPanel(index: Int) {
        binding.panelPassword.visibility = if (index == 0) View.VISIBLE else View.GONE
        binding.panelCode.visibility = if (index == 1) View.VISIBLE else View.GONE
        binding.panelRegister.visibility = if (index == 2) View.VISIBLE else View.GONE
        binding.tvAuthMsg.text = ""
    }

    /**
     * Email mode uses a text field with the email variation and phone mode uses the phone keypad.
     * The toggle label names the mode that a click switches to.
     */
    private fun applyCodeLoginModeUi() {
        if (codeLoginEmailMode) {
            binding.tilCodeAccount.hint = getString(R.string.auth_email)
            binding.etCodeAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            binding.btnToggleCodeMode.setText(R.string.auth_switch_to_phone)
        } else {
            binding.tilCodeAccount.hint = getString(R.string.auth_phone)
            binding.etCodeAccount.inputType = InputType.TYPE_CLASS_PHONE
            binding.btnToggleCodeMode.setText(R.string.auth_switch_to_email)
        }
    }

    private fun applyRegisterModeUi() {
        if (registerEmailMode) {
            binding.tilRegAccount.hint = getString(R.string.auth_email)
            binding.etRegAccount.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            binding.btnToggleRegMode.setText(R.string.auth_switch_to_phone)
        } else {
            binding.tilRegAccount.hint = getString(R.string.auth_phone)
            binding.etRegAccount.inputType = InputType.TYPE_CLASS_PHONE
            binding.btnToggleRegMode.setText(R.string.auth_switch_to_email)
        }
    }

    /**
     * The kind of account is decided by an @ sign: with one it must pass AuthEmail.isValid, and
     * without one it must pass AuthPhone.isChinaMobile. The password is not trimmed and only needs
     * to be non-blank.
     */
    private fun doPasswordLogin() {
        val account = binding.etPwdAccount.text?.toString().orEmpty().trim()
        val password = binding.etPwdPassword.text?.toString().orEmpty()
        if (account.contains("@")) {
            if (!AuthEmail.isValid(account)) {
                showMsg(getString(R.string.auth_email_invalid))
                return
            }
        } else {
            if (!AuthPhone.isChinaMobile(account)) {
                showMsg(getString(R.string.auth_phone_invalid))
                return
            }
        }
        if (password.isBlank()) {
            showMsg(getString(R.string.auth_password_required))
            return
        }
        // Disables the four submit buttons until the request returns. The coroutine belongs to the
        // view lifecycle, so destroying the view cancels it.
        setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            val (ok, msg) = ServiceLocator.auth.loginPassword(account, password)
            setBusy(false)
            if (ok) {
                // Credentials are stored or removed only on success, so a failed attempt leaves
                // saved data as it was.
                persistCredentialsIfNeeded(account, password)
            }
            onAuthResult(ok, msg)
        }
    }

    private fun sendLoginCode() {
        val account = binding.etCodeAccount.text?.toString().orEmpty().trim()
        if (codeLoginEmailMode) {
            if (!AuthEmail.isValid(account)) {
                showMsg(getString(R.string.auth_email_invalid))
                return
            }
        } else {
            if (!AuthPhone.isChinaMobile(account)) {
                showMsg(getString(R.string.auth_phone_invalid))
                return
            }
        }
        // The send button is disabled before the request and re-enabled here only on failure. On
        // success, startCooldown keeps it disabled for the countdown. The purpose argument is
        // LOGIN here and REGISTER in sendRegisterCode.
        viewLifecycleOwner.lifecycleScope.launch {
            binding.btnSendCodeLogin.isEnabled = false
            val (sendOk, sendMsg) = if (!codeLoginEmailMode) {
                ServiceLocator.auth.sendSms(account, "LOGIN")
            } else {
                ServiceLocator.auth.sendEmail(account, "LOGIN")
            }
            if (!sendOk) {
                binding.btnSendCodeLogin.isEnabled = true
                showMsg(sendMsg ?: "发送失败")
                return@launch
            }
            showMsg(getString(R.string.auth_code_sent), isError = false)
            startCooldown(binding.btnSendCodeLogin)
        }
    }

    /**
     * The code is checked before the account, so when both are wrong the code message is the one
     * shown. Only a minimum length of 4 is enforced, with no upper bound and no digit check.
     */
    private fun doCodeLogin() {
        val account = binding.etCodeAccount.text?.toString().orEmpty().trim()
        val code = binding.etCodeOtp.text?.toString().orEmpty().trim()
        if (code.length < 4) {
            showMsg(getString(R.string.auth_code_required))
            return
        }
        if (codeLoginEmailMode) {
            if (!AuthEmail.isValid(account)) {
                showMsg(getString(R.string.auth_email_invalid))
                return
            }
        } else {
            if (!AuthPhone.isChinaMobile(account)) {
                showMsg(getString(R.string.auth_phone_invalid))
                return
            }
        }
        setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            val (ok, msg) = if (!codeLoginEmailMode) {
                ServiceLocator.auth.loginSms(account, code)
            } else {
                ServiceLocator.auth.loginEmailCode(account, code)
            }
            setBusy(false)
            onAuthResult(ok, msg)
        }
    }

    private fun sendRegisterCode() {
        val account = binding.etRegAccount.text?.toString().orEmpty().trim()
        // Passing checkPassword = false means a code can be requested once the account and
        // nickname are valid, before any password is entered.
        if (!validateRegisterForm(account, checkPassword = false)) return
        viewLifecycleOwner.lifecycleScope.launch {
            binding.btnSendCodeReg.isEnabled = false
            val (sendOk, sendMsg) = if (!registerEmailMode) {
                ServiceLocator.auth.sendSms(account, "REGISTER")
            } else {
                ServiceLocator.auth.sendEmail(account, "REGISTER")
            }
            if (!sendOk) {
                binding.btnSendCodeReg.isEnabled = true
                showMsg(sendMsg ?: "发送失败")
                return@launch
            }
            showMsg(getString(R.string.auth_code_sent), isError = false)
            startCooldown(binding.btnSendCodeReg)
        }
    }

    /**
     * The nickname and code are sent trimmed and the password untrimmed. The full form, password
     * included, is validated before the code length is checked.
     */
    private fun doRegister() {
        val account = binding.etRegAccount.text?.toString().orEmpty().trim()
        val nickname = binding.etRegNickname.text?.toString().orEmpty().trim()
        val password = binding.etRegPassword.text?.toString().orEmpty()
        val code = binding.etRegOtp.text?.toString().orEmpty().trim()
        if (!validateRegisterForm(account, checkPassword = true)) return
        if (code.length < 4) {
            showMsg(getString(R.string.auth_code_required))
            return
        }
        setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            val (ok, msg) = if (!registerEmailMode) {
                ServiceLocator.auth.register(account, nickname, code, password)
            } else {
                ServiceLocator.auth.registerByEmail(account, nickname, code, password)
            }
            setBusy(false)
            // A successful registration always turns remember on and saves the credential,
            // whatever the checkbox shows.
            if (ok) {
                ServiceLocator.session.setRememberPassword(true)
                ServiceLocator.session.saveCredential(account, password)
            }
            onAuthResult(ok, msg)
        }
    }

    /**
     * Stops at the first failing check, shows its message and returns false. The checks run in
     * this order: account by the current register mode, nickname, and then, when requested,
     * confirmation match and strength.
     */
    private fun validateRegisterForm(account: String, checkPassword: Boolean): Boolean {
        if (registerEmailMode) {
            if (!AuthEmail.isValid(account)) {
                showMsg(getString(R.string.auth_email_invalid))
                return false
            }
        } else {
            if (!AuthPhone.isChinaMobile(account)) {
                showMsg(getString(R.string.auth_phone_invalid))
                return false
            }
        }
        val nickname = binding.etRegNickname.text?.toString().orEmpty().trim()
        // Counts code points rather than UTF-16 units, so a character outside the Basic
        // Multilingual Plane counts once. For example, two emoji give nickLen 2, which falls
        // within 2..20, even though the String length is 4.
        val nickLen = nickname.codePointCount(0, nickname.length)
        if (nickLen !in 2..20) {
            showMsg(getString(R.string.auth_nickname_invalid))
            return false
        }
        if (checkPassword) {
            val password = binding.etRegPassword.text?.toString().orEmpty()
            val confirm = binding.etRegConfirm.text?.toString().orEmpty()
            // Compared as typed, since the password is registered untrimmed.
            if (password != confirm) {
                showMsg(getString(R.string.auth_password_mismatch))
                return false
            }
            // Needs at least 8 chars, at least one letter and at least one digit. Char.isLetter
            // also accepts non-Latin letters, so 密码密码1234 has length 8, letters and digits, and
            // passes.
            val ok = password.length >= 8 &&
                password.any { it.isLetter() } &&
                password.any { it.isDigit() }
            if (!ok) {
                showMsg(getString(R.string.auth_password_weak))
                return false
            }
        }
        return true
    }

    /**
     * Only starts WeChat. A blank id, a missing WeChat app or a failed send each show a message
     * and set no busy state. The returned code is handled by collectWechatResults.
     */
    private fun launchWechatLogin() {
        if (WECHAT_APP_ID.isBlank()) {
            showMsg("未配置 WECHAT_APP_ID")
            return
        }
        val api = WXAPIFactory.createWXAPI(requireContext(), WECHAT_APP_ID, true)
        api.registerApp(WECHAT_APP_ID)
        if (!api.isWXAppInstalled) {
            showMsg(getString(R.string.auth_wechat_not_installed))
            return
        }
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // Adds the current time in milliseconds, so each request carries a different state
            // value.
            state = "zddj_login_${System.currentTimeMillis()}"
        }
        if (!api.sendReq(req)) {
            showMsg(getString(R.string.auth_wechat_launch_failed))
        }
    }

    private fun collectWechatResults() {
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the view drops below STARTED and
            // restarts it when the view returns, so results are handled only while the screen is
            // started. A result may carry a code, an error or both, and each part that is present
            // is handled.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                WechatLoginBridge.results.collect { result ->
                    result.code?.let { doWechatLogin(it) }
                    result.errorMessage?.let { showMsg(it) }
                }
            }
        }
    }

    private fun doWechatLogin(code: String) {
        // A repeat of the code whose request is still running is ignored. A different code cancels
        // the running job and starts over. The finally block clears the in-flight code, so the
        // same code can be sent again once its job ends for any reason; a cancelled job leaves a
        // newer job's code in place.
        if (code == wechatCodeInFlight && wechatJob?.isActive == true) return
        wechatCodeInFlight = code
        wechatJob?.cancel()
        // Busy is set before the launch. On success it stays set while onAuthResult navigates
        // away, and on failure it is cleared before the message is shown.
        setBusy(true)
        wechatJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val (ok, msg) = ServiceLocator.auth.loginWechat(code)
                if (ok) {
                    onAuthResult(true, null)
                } else {
                    setBusy(false)
                    showMsg(msg ?: "微信登录失败")
                }
            } finally {
                if (wechatCodeInFlight == code) wechatCodeInFlight = null
            }
        }
    }

    /**
     * On failure this shows the server message, or a generic fallback when there is none, and the
     * user stays on this screen.
     */
    private suspend fun onAuthResult(ok: Boolean, msg: String?) {
        if (!ok) {
            showMsg(msg ?: "失败")
            return
        }
        // Failures in the entitlement refresh or the sync are swallowed so a successful login
        // still enters the app. A failed sync gives null and no restore toast. A cancellation (the
        // view is gone) is swallowed by them too, so it is checked for before the UI is touched.
        runCatching { ServiceLocator.entitlement.refresh() }
        val syncResult = runCatching { ServiceLocator.scriptSync.syncOnLogin() }.getOrNull()
        currentCoroutineContext().ensureActive()
        Toast.makeText(requireContext(), R.string.auth_success, Toast.LENGTH_SHORT).show()
        // The restore toast appears only when the sync reported at least one restored item, and
        // that count is the format argument.
        if (syncResult != null && syncResult.restored > 0) {
            Toast.makeText(
                requireContext(),
                getString(R.string.cloud_sync_restored, syncResult.restored),
                Toast.LENGTH_LONG,
            ).show()
        }
        goIntoApp()
    }

    private fun goIntoApp() {
        val nav = findNavController()
        // popBackStack returns false when the destination is not on the back stack. VIP, then
        // settings, then recorder are tried, and the first one found is kept on top. Only when none is
        // present does it navigate to the recorder and pop this fragment inclusively, so Back does
        // not return to login.
        if (!nav.popBackStack(R.id.vipFragment, false) &&
            !nav.popBackStack(R.id.settingsFragment, false) &&
            !nav.popBackStack(R.id.recorderFragment, false)
        ) {
            // With setLaunchSingleTop, the navigation does not stack a second recorder instance
            // when one is already at the top.
            nav.navigate(
                R.id.recorderFragment,
                null,
                NavOptions.Builder()
                    .setPopUpTo(R.id.authFragment, inclusive = true, saveState = false)
                    .setLaunchSingleTop(true)
                    .build(),
            )
        }
    }

    /**
     * Cooldowns are keyed by button id, so starting one for a button cancels only that button's
     * earlier cooldown. Starting at 60 with one-second delays, the label counts 60 down to 1 and
     * the button is re-enabled after about 60 seconds.
     */
    private fun startCooldown(button: MaterialButton) {
        cooldownJobs[button.id]?.cancel()
        cooldownJobs[button.id] = viewLifecycleOwner.lifecycleScope.launch {
            var remaining = 60
            while (remaining > 0) {
                // Leaves without restoring the button once the view is gone, because the button
                // belongs to that released layout.
                if (!isActive || _binding == null) return@launch
                button.isEnabled = false
                button.text = getString(R.string.auth_sms_countdown, remaining)
                delay(1000)
                remaining--
            }
            if (_binding != null) {
                button.isEnabled = true
                button.setText(R.string.auth_send_code)
            }
        }
    }

    /**
     * Toggles only the four submit buttons. The send-code buttons are handled by their own send
     * flows and cooldowns.
     */
    private fun setBusy(loading: Boolean) {
        binding.btnLoginPwd.isEnabled = !loading
        binding.btnLoginCode.isEnabled = !loading
        binding.btnRegister.isEnabled = !loading
        binding.btnWechat.isEnabled = !loading
    }

    /**
     * Errors use the danger color and other messages use the secondary text color. All messages
     * share one line, which showPanel clears.
     */
    private fun showMsg(msg: String, isError: Boolean = true) {
        binding.tvAuthMsg.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.danger else R.color.text_secondary,
            ),
        )
        binding.tvAuthMsg.text = msg
    }

    /**
     * Cancels every cooldown and the WeChat exchange before the binding is nulled, so they stop
     * before the views are released.
     */
    override fun onDestroyView() {
        cooldownJobs.values.forEach { it.cancel() }
        wechatJob?.cancel()
        _binding = null
        super.onDestroyView()
    }

    /**
     * launchWechatLogin checks this id for blank before making any SDK call.
     */
    private companion object {
        const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
