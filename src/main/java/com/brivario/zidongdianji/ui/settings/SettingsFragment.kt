/*
 * Shows the settings screen. It loads the overlay options from ServiceLocator.prefs into the
 * controls, and on save it checks the chosen theme and offset against VipGate before it writes
 * them back. It also shows an account header that reflects the session and the cached entitlement,
 * and it routes account actions to the VIP, auth and guide destinations. The view binding lives
 * only between onCreateView and onDestroyView, so coroutine work that resumes after a suspension
 * checks the binding or isAdded before it touches views. Logout, delete and the entitlement
 * refresh in onResume each re-render the header through applyAccountHeader.
 */
package com.brivario.zidongdianji.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.config.LegalConfig
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.databinding.FragmentSettingsBinding
import com.brivario.zidongdianji.domain.usecase.membership.EntitlementLabels
import com.brivario.zidongdianji.domain.usecase.membership.VipGate
import com.brivario.zidongdianji.ui.legal.LegalDocumentActivity
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * The non-null accessor throws if it is used before onCreateView or after onDestroyView, so
     * only code that runs while the view exists may read it.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val prefs = ServiceLocator.prefs

        binding.swCrossApp.isChecked = prefs.crossAppEnabled
        binding.swOffset.isChecked = prefs.offsetCorrectionEnabled
        binding.etOffsetX.setText(prefs.offsetXPx.toString())
        binding.etOffsetY.setText(prefs.offsetYPx.toString())

        // Any stored value other than "dark" or "blue", including one that was never set, selects
        // the default radio button.
        when (prefs.overlayTheme) {
            "dark" -> binding.rbThemeDark.isChecked = true
            "blue" -> binding.rbThemeBlue.isChecked = true
            else -> binding.rbThemeDefault.isChecked = true
        }

        binding.btnSaveSettings.setOnClickListener {
            val themeKey = when {
                binding.rbThemeDark.isChecked -> "dark"
                binding.rbThemeBlue.isChecked -> "blue"
                else -> "default"
            }
            // A non-null result is a reason to block. The theme is checked before the offset, so
            // when both are blocked only the theme message is shown. Either block returns before
            // any preference is written, so a save is all or nothing.
            val themeBlock = VipGate.blockReasonForOverlayTheme(ServiceLocator.entitlement, themeKey)
            if (themeBlock != null) {
                Toast.makeText(requireContext(), themeBlock, Toast.LENGTH_LONG).show()
                findNavController().navigate(R.id.vipFragment)
                return@setOnClickListener
            }

            val offsetOn = binding.swOffset.isChecked
            // The offset check receives the switch state itself. The gate can therefore block only
            // the case it is given, rather than the switch being off.
            val offsetBlock = VipGate.blockReasonForOffset(ServiceLocator.entitlement, offsetOn)
            if (offsetBlock != null) {
                Toast.makeText(requireContext(), offsetBlock, Toast.LENGTH_LONG).show()
                findNavController().navigate(R.id.vipFragment)
                return@setOnClickListener
            }

            prefs.crossAppEnabled = binding.swCrossApp.isChecked
            prefs.offsetCorrectionEnabled = offsetOn
            // Empty or non-numeric text is stored as 0f. For example, "12.5" saves 12.5f, while ""
            // or "abc" saves 0f.
            prefs.offsetXPx = binding.etOffsetX.text?.toString()?.toFloatOrNull() ?: 0f
            prefs.offsetYPx = binding.etOffsetY.text?.toString()?.toFloatOrNull() ?: 0f
            prefs.overlayTheme = themeKey
            Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show()
        }

        binding.btnGoVip.setOnClickListener {
            findNavController().navigate(R.id.vipFragment)
        }

        binding.btnGoAuth.setOnClickListener {
            // A logged-in user goes to the VIP screen and a guest goes to login. The account card
            // below applies the same rule in inverted form.
            if (ServiceLocator.session.isLoggedIn()) {
                findNavController().navigate(R.id.vipFragment)
            } else {
                openLogin()
            }
        }

        binding.btnLoginInline.setOnClickListener {
            openLogin()
        }

        binding.cardAccount.setOnClickListener {
            if (!ServiceLocator.session.isLoggedIn()) {
                openLogin()
            } else {
                findNavController().navigate(R.id.vipFragment)
            }
        }

        binding.btnLogout.setOnClickListener {
            lifecycleScope.launch {
                ServiceLocator.auth.logout()
                // A failed refresh is swallowed so that the logout still finishes, and the header
                // then renders from whatever entitlement is cached.
                runCatching { ServiceLocator.entitlement.refresh() }
                // The view may have been destroyed while logging out
                if (_binding != null) applyAccountHeader()
                Toast.makeText(requireContext(), R.string.more_logged_out, Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnDeleteAccount.setOnClickListener {
            confirmDeleteAccount()
        }

        binding.btnGoGuide.setOnClickListener {
            findNavController().navigate(R.id.permissionGuideFragment)
        }

        binding.btnOpenPrivacy.setOnClickListener {
            startActivity(LegalDocumentActivity.intent(requireContext(), LegalDocumentActivity.TYPE_PRIVACY))
        }
        binding.btnOpenTerms.setOnClickListener {
            startActivity(LegalDocumentActivity.intent(requireContext(), LegalDocumentActivity.TYPE_AGREEMENT))
        }
        binding.btnOpenCollection.setOnClickListener {
            startActivity(LegalDocumentActivity.intent(requireContext(), LegalDocumentActivity.TYPE_COLLECTION))
        }
        binding.btnOpenSdk.setOnClickListener {
            startActivity(LegalDocumentActivity.intent(requireContext(), LegalDocumentActivity.TYPE_SDK))
        }
        binding.tvLegalContact.text = getString(R.string.legal_contact_line, "1.0.2")
        binding.tvLegalVersion.text = getString(R.string.legal_version_format, LegalConfig.DOCUMENT_VERSION)

        // The header is rendered once here from the current state. onResume renders it again after
        // a fresh entitlement refresh.
        applyAccountHeader()
    }

    override fun onResume() {
        super.onResume()
        // This skips the refresh when no view exists, because applyAccountHeader would dereference
        // a null binding.
        if (_binding == null) return
        lifecycleScope.launch {
            runCatching { ServiceLocator.entitlement.refresh() }
            // The view may have been destroyed while refreshing
            if (_binding == null) return@launch
            applyAccountHeader()
        }
    }

    private fun openLogin() {
        // Returning early keeps an already logged-in user from being sent to the auth screen
        // again.
        if (ServiceLocator.session.isLoggedIn()) return
        findNavController().navigate(R.id.authFragment)
    }

    /**
     * The header is derived entirely from the session and the entitlement, so it is safe to call
     * repeatedly. It must run only while the binding is non-null.
     */
    private fun applyAccountHeader() {
        val session = ServiceLocator.session
        val loggedIn = session.isLoggedIn()
        val account = session.account.trim()
        val nickname = session.nickname.trim()
        // A nickname wins over the account, and a blank account means the user is shown as not
        // logged in. For example, nickname " " with account "bob" gives the name "bob" and the
        // avatar "b", because both values are trimmed first.
        binding.tvAccountName.text = when {
            nickname.isNotBlank() -> nickname
            account.isBlank() -> getString(R.string.more_not_logged_in)
            else -> account
        }
        binding.tvAvatar.text = when {
            nickname.isNotBlank() -> nickname.take(1)
            account.isNotBlank() -> account.take(1)
            else -> "游"
        }
        // The account line depends on the account text, whereas the plan and expiry lines below
        // depend on isLoggedIn. The two can therefore differ if the session holds an account while
        // it is not logged in.
        if (account.isNotBlank()) {
            binding.tvLoginAccount.visibility = View.VISIBLE
            binding.tvLoginAccount.text = getString(R.string.more_account_format, account)
        } else {
            binding.tvLoginAccount.visibility = View.GONE
            binding.tvLoginAccount.text = ""
        }
        // When no entitlement is cached, the free default supplies the vip, plan and expiry
        // values.
        val snapshot = ServiceLocator.entitlement.cached ?: ServiceLocator.entitlement.freeDefault()
        if (loggedIn) {
            binding.tvVipExpire.visibility = View.VISIBLE
            binding.tvPlanLine.visibility = View.VISIBLE
            binding.tvVipExpire.text = EntitlementLabels.expireLine(snapshot.vip, snapshot.expireAt)
            binding.tvPlanLine.text = EntitlementLabels.planLine(snapshot.vip, snapshot.plan)
        } else {
            // The texts are cleared as well as hidden, so that a later login never briefly shows
            // the previous user's plan.
            binding.tvVipExpire.visibility = View.GONE
            binding.tvPlanLine.visibility = View.GONE
            binding.tvVipExpire.text = ""
            binding.tvPlanLine.text = ""
        }
        binding.btnLoginInline.visibility = if (loggedIn) View.GONE else View.VISIBLE
        binding.btnGoAuth.text = if (loggedIn) {
            getString(R.string.more_account_manage)
        } else {
            getString(R.string.more_login_or_register)
        }
        binding.btnLogout.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.btnDeleteAccount.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.dividerLogout.visibility = if (loggedIn) View.VISIBLE else View.GONE
    }

    private fun confirmDeleteAccount() {
        if (!ServiceLocator.session.isLoggedIn()) return
        // Deletion needs two positive confirmations. Cancel on either dialog does nothing, and
        // only the second dialog's positive button calls deleteAccount.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.more_delete_account_title)
            .setMessage(R.string.more_delete_account_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.more_delete_account_confirm) { _, _ ->
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.more_delete_account_second_title)
                    .setMessage(R.string.more_delete_account_second_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.more_delete_account_do) { _, _ ->
                        deleteAccount()
                    }
                    .show()
            }
            .show()
    }

    private fun deleteAccount() {
        // If the fragment is already detached, it returns without starting the deletion.
        val ctx = context ?: return
        Toast.makeText(ctx, R.string.more_delete_account_working, Toast.LENGTH_SHORT).show()
        // The work is scoped to the view lifecycle, so it is cancelled when the view is destroyed.
        // After the suspending delete call, isAdded guards the UI updates.
        viewLifecycleOwner.lifecycleScope.launch {
            // The pair carries a success flag and an optional server message. On failure the
            // message is shown if present, otherwise a generic failure string.
            val (success, message) = ServiceLocator.auth.deleteAccount()
            if (!isAdded) return@launch
            if (success) {
                runCatching { ServiceLocator.entitlement.refresh() }
                applyAccountHeader()
                Toast.makeText(requireContext(), R.string.more_delete_account_success, Toast.LENGTH_LONG).show()
            } else {
                val text = message ?: getString(R.string.more_delete_account_failed)
                Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroyView() {
        // The binding is cleared so that the views are not held past the view lifecycle, and later
        // checks of _binding see null.
        _binding = null
        super.onDestroyView()
    }
}
