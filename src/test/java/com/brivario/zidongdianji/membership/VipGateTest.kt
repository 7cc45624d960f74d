/*
 * Walks a free account into each paid-only limit, then pays it and checks that the limits lift.
 * The limits are recording length, saved script count, overlay theme, offset correction and
 * unlimited repeat on the overlay's play button. Each refused action shows a toast, and several
 * also open the VIP screen, which the test leaves with back before the next try. Payment is set
 * only on the server. The test then waits for the cached entitlement to report vip before retrying
 * the same actions.
 */
package com.brivario.zidongdianji.membership

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VipGateTest {
    @Before
    fun setUp() = reset()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The theme is chosen by clicking its radio button id; the offset switch is set directly
     * before saving.
     */
    private fun MainActivity.saveSettings(theme: Int, offset: Boolean) {
        click(R.id.settingsFragment)
        click(theme)
        findViewById<CompoundButton>(R.id.sw_offset).isChecked = offset
        click(R.id.btn_save_settings)
    }

    @Test
    fun freeLimitsBlockUntilTheAccountIsPaid() {
        val phone = newAccount(paid = false)
        // Five scripts fill the free allowance before the app starts.
        repeat(5) { i -> io { ServiceLocator.scripts.saveRecorderScript("旧脚本$i", 0, 1, steps(1)) } }
        val c = start()
        val a = c.get()

        // 31 steps is one over the free limit of 30 named in the toast.
        c.saveRecording(31, "长录制")
        waitFor("step limit") { toast() == "免费版录制最多 30 步（当前 31），开通会员可保存完整录制" }
        assertEquals(R.id.vipFragment, a.dest())
        a.back()
        // 30 steps passes the length check, so the refusal now comes from this being the sixth
        // script.
        c.saveRecording(30, "第六个")
        waitFor("script limit") { toast() == "免费版最多保存 5 个脚本，请删除旧脚本或开通会员" }
        assertEquals(R.id.vipFragment, a.dest())
        a.back()
        // Neither refused save added a row.
        assertEquals(5, local().size)

        a.saveSettings(R.id.rb_theme_dark, offset = false)
        assertEquals("自定义悬浮窗外观需要会员", toast())
        assertEquals(R.id.vipFragment, a.dest())
        a.back()
        // Default theme with offset on, so only the offset gate fires, and the theme stays
        // default.
        a.saveSettings(R.id.rb_theme_default, offset = true)
        assertEquals("点击位置偏移纠正需要会员", toast())
        assertEquals("default", ServiceLocator.prefs.overlayTheme)

        // The overlay's play button with repeat 0 (until stopped).
        val ctx = RuntimeEnvironment.getApplication()
        OverlayService.start(ctx, local().first().id, 0)
        val overlay = Robolectric.buildService(OverlayService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 0)
        // Searches every overlay window for the play button and fails if none holds it.
        val play = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views.firstNotNullOf { it.findViewById<View>(R.id.btn_play) }
        play.performClick()
        waitFor("repeat limit") { toast() == "免费版不支持无限重复，请设为 1～10 次，或开通会员" }

        // Only the server's test hook pays; the app picks it up on its next entitlement refresh.
        server.setPaid(phone, "AC_VIP_YEAR", System.currentTimeMillis() + 86_400_000, PAID_FEATURES)
        a.back()
        a.click(R.id.settingsFragment)
        // The cached entitlement is polled because the refresh runs off the main thread.
        waitFor("member") { ServiceLocator.entitlement.cached?.vip == true }
        a.saveSettings(R.id.rb_theme_dark, offset = true)
        assertEquals("已保存", toast())
        assertEquals("dark", ServiceLocator.prefs.overlayTheme)
        assertEquals(true, ServiceLocator.prefs.offsetCorrectionEnabled)
        // The same 31-step recording that was refused earlier now saves as the sixth script.
        c.saveRecording(31, "长录制")
        waitFor("saved") { local().any { it.name == "长录制" } }
        assertEquals(6, local().size)
        // Repeat 0 was refused before; as a member, the same button now starts playback.
        play.performClick()
        // Playback itself then ends at once here: no accessibility service is bound.
        waitFor("playing") { ShadowToast.showedToast("开始回放") }
        overlay.destroy()
    }
}
