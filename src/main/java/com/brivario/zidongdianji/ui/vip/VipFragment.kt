/*
 * Runs the membership screen: it shows login state and the current entitlement, lists plans that
 * can be bought, and starts payment for the plan a user picks. Each onResume refreshes the
 * entitlement, redraws the status text, then loads plans from the payment API. If that returns
 * nothing, it falls back to the entitlement service's plan list. Tapping a plan goes through
 * startPay, which requires login and the agreement checkbox before running VipPayFlow. Coroutines
 * run in lifecycleScope and can finish after the view is gone, so each one checks _binding before
 * touching views.
 */
package com.brivario.zidongdianji.ui.vip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.config.ServerConfig
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.data.remote.ApiJsonParser
import com.brivario.zidongdianji.data.remote.dto.EntitlementPlanDto
import com.brivario.zidongdianji.databinding.FragmentVipBinding
import com.brivario.zidongdianji.databinding.ItemVipPlanBinding
import com.brivario.zidongdianji.domain.usecase.membership.EntitlementLabels
import com.brivario.zidongdianji.domain.usecase.membership.VipGate
import com.brivario.zidongdianji.pay.VipPayFlow
import com.brivario.zidongdianji.ui.legal.LegalAgreementUiHelper
import kotlinx.coroutines.launch

class VipFragment : Fragment() {
  private var _binding: FragmentVipBinding? = null
  /**
   * Throws once onDestroyView has cleared _binding, so code that runs after a suspension must
   * check _binding first.
   */
  private val binding get() = _binding!!

  /**
   * Stops a second purchase from starting while one is in flight; startPay sets it, and it is
   * cleared after purchase returns.
   */
  private var paying = false

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    _binding = FragmentVipBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    binding.btnGoLogin.setOnClickListener {
      findNavController().navigate(R.id.authFragment)
    }
    binding.btnLogout.setOnClickListener {
      // Entitlement is refreshed after logout so the cached entitlement matches the now logged-out
      // session before refreshUi reads it.
      lifecycleScope.launch {
        ServiceLocator.auth.logout()
        ServiceLocator.entitlement.refresh()
        // The view may have been destroyed while logging out
        if (_binding == null) return@launch
        refreshUi()
        Toast.makeText(requireContext(), "已退出", Toast.LENGTH_SHORT).show()
      }
    }
    LegalAgreementUiHelper.bindMembershipAgreementLink(binding.tvMembershipAgree)
    refreshUi()
  }

  override fun onResume() {
    super.onResume()
    lifecycleScope.launch {
      ServiceLocator.entitlement.refresh()
      // The view may have been destroyed while refreshing
      if (_binding == null) return@launch
      refreshUi()
      loadPlans()
    }
  }

  private fun refreshUi() {
    val loggedIn = ServiceLocator.session.isLoggedIn()
    binding.btnGoLogin.visibility = if (!loggedIn) View.VISIBLE else View.GONE
    binding.btnLogout.visibility = if (!loggedIn) View.GONE else View.VISIBLE
    // Falls back to the free default when nothing is cached yet, so the status lines never read
    // from a null entitlement.
    val e = ServiceLocator.entitlement.cached ?: ServiceLocator.entitlement.freeDefault()
    val who =
      if (!loggedIn) "未登录"
      else ServiceLocator.session.nickname.takeIf { it.isNotBlank() } ?: ServiceLocator.session.account
    binding.tvVipStatus.text =
      "状态：${EntitlementLabels.vipStatusTitle(e.vip)} · $who"
    val planLabel = EntitlementLabels.planName(e.plan)
    // The plan line is added only for VIP users; non-VIP users see just the expiry line.
    binding.tvVipExpire.text = buildString {
      append(EntitlementLabels.expireLine(e.vip, e.expireAt))
      if (e.vip) {
        appendLine()
        append(EntitlementLabels.planLine(true, e.plan, planLabel))
      }
    }
    binding.tvVipFeatures.text = "权益：${EntitlementLabels.featuresLine(e.features)}"
    binding.tvVipCompare.text = VipGate.comparisonText()
  }

  /**
   * Both plan sources drop AC_VIP_WEEK (in any letter case) and sort by vipDays, shortest first,
   * so either source renders the same way.
   */
  private fun loadPlans() {
    lifecycleScope.launch {
      binding.tvVipMsg.text = ""
      val plans =
        loadVipPlansFromPayment()
          .filterNot { it.planCode.equals("AC_VIP_WEEK", ignoreCase = true) }
          .sortedBy { it.vipDays }
      // A non-empty payment list wins and the fallback is never queried; the message is left
      // cleared.
      if (plans.isNotEmpty()) {
        if (_binding == null) return@launch
        renderPlans(plans)
        return@launch
      }
      val fallback =
        ServiceLocator.entitlement.listPlans()
          .filterNot { it.planCode.equals("AC_VIP_WEEK", ignoreCase = true) }
          .sortedBy { it.vipDays }
      // The view may have been destroyed while loading
      if (_binding == null) return@launch
      renderPlans(fallback)
      // An error shows only when both sources came back empty; otherwise any old message is
      // cleared.
      binding.tvVipMsg.text = if (fallback.isEmpty()) "套餐加载失败，请检查网络后重试" else ""
    }
  }

  private fun renderPlans(plans: List<EntitlementPlanDto>) {
    // Old rows are removed first, so repeated onResume loads replace the list rather than append
    // to it.
    binding.llPlans.removeAllViews()
    val inf = LayoutInflater.from(requireContext())
    plans.forEach { p ->
      val row = ItemVipPlanBinding.inflate(inf, binding.llPlans, false)
      row.tvPlanName.text = EntitlementLabels.planName(p.planCode, p.planName)
      row.tvPlanMeta.text = "${p.priceLabel} · ${p.vipDays}天"
      row.btnBuy.text = "去支付"
      // Each row captures its own planCode, so the button buys exactly the plan shown on that row.
      row.btnBuy.setOnClickListener { startPay(p.planCode) }
      binding.llPlans.addView(row.root)
    }
  }

  private suspend fun loadVipPlansFromPayment(): List<EntitlementPlanDto> {
    // A thrown call, a failed response or a blank body all yield an empty list, which tells
    // loadPlans to try the fallback.
    val resp = runCatching { ServiceLocator.apiClient.accountApi.listVipPlans(ServerConfig.APP_CODE) }.getOrNull() ?: return emptyList()
    val text = resp.body()?.string().orEmpty()
    if (!resp.isSuccessful || text.isBlank()) return emptyList()
    // parsePlans returns a pair; only its first element, the plan list, is used here.
    return ApiJsonParser.parsePlans(text).first
  }

  private fun startPay(planCode: String) {
    if (paying) return
    // Checks run in order: a purchase already running, then login, then the agreement checkbox;
    // the paying flag is only set after all pass.
    if (!ServiceLocator.session.isLoggedIn()) {
      findNavController().navigate(R.id.authFragment)
      return
    }
    if (!binding.cbMembershipAgree.isChecked) {
      binding.tvVipMsg.text = getString(R.string.vip_membership_agree_required)
      Toast.makeText(requireContext(), R.string.vip_membership_agree_required, Toast.LENGTH_SHORT).show()
      return
    }
    paying = true
    binding.tvVipMsg.text = "正在创建支付…"
    lifecycleScope.launch {
      val ok =
        VipPayFlow(
          requireContext().applicationContext,
          ServiceLocator.session,
          ServiceLocator.apiClient,
          ServiceLocator.entitlement,
        ).purchase(planCode) { msg ->
          activity?.runOnUiThread { _binding?.tvVipMsg?.text = humanizePayMessage(msg) }
        }
      // Reset before the view check so a purchase that ends after the view is destroyed does not
      // leave paying stuck true.
      paying = false
      // The view may have been destroyed while paying
      if (_binding == null) return@launch
      refreshUi()
      if (ok) {
        binding.tvVipMsg.text = ""
        Toast.makeText(requireContext(), "开通成功", Toast.LENGTH_SHORT).show()
      }
    }
  }

  private fun humanizePayMessage(msg: String): String =
    when {
      msg == "paid" -> "支付成功"
      msg == "create_failed" -> "创建支付失败"
      msg == "payment_create_failed" -> "创建支付失败，请查看服务端日志"
      msg == "wechat_app_id_missing" -> "未配置微信应用"
      msg == "wechat_not_installed" -> "未安装微信"
      msg == "wechat_launch_failed" -> "无法打开微信支付"
      msg == "missing_wx_params" -> "下单未返回支付参数"
      msg == "invalid_plan_code" -> "套餐无效或未上架"
      msg == "login_required" -> "请先登录"
      msg == "mock_paying" -> "模拟支付中…"
      msg == "pay_timeout" -> "支付结果确认超时，请稍后刷新"
      msg == "wechat_pay_config_incomplete" -> "本地微信支付证书未配置，请把服务端 shoujiyc.pay.mock-enabled 设为 true 后重启"
      // Unknown codes get a failure prefix, for example "net_error" or "timeout" both match; text
      // with spaces or capitals, such as a readable server message, passes through unchanged.
      msg.contains('_') || msg.matches(Regex("^[a-z0-9_]+$")) -> "支付失败：$msg"
      else -> msg
    }

  override fun onDestroyView() {
    // Clearing the binding is what the coroutines' _binding == null checks detect after the view
    // is destroyed.
    _binding = null
    super.onDestroyView()
  }
}
