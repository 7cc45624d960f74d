/*
 * Asks the release endpoint on the IO dispatcher whether a newer build exists, then returns to the
 * activity's lifecycle scope to show a dialog when the parsed reply says so. A non-success status,
 * blank body or thrown exception yields null and ends the check quietly. The dialog falls back to
 * string resources for a blank title or message.
 */
package com.brivario.zidongdianji.core.update

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.config.ServerConfig
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.data.remote.ApiJsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 检查应用更新 `product_code=auto_clicker`，有新版则弹窗说明并可选去下载。
 */
object AppUpdatePrompt {
    @Volatile
    private var checkedThisProcess = false

    /** 每个进程只检查一次。 */
    fun checkOnce(activity: AppCompatActivity) {
        if (checkedThisProcess || activity.isFinishing) return
        // The flag is set before launching, so a second call made while the request is pending
        // also returns, and a failed check is not retried in this process.
        checkedThisProcess = true
        activity.lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                runCatching {
                    val response = ServiceLocator.apiClient.accountApi.checkAppRelease(ServerConfig.APP_CODE, 3)
                    val raw = response.body()?.string().orEmpty()
                    if (!response.isSuccessful || raw.isBlank()) return@runCatching null
                    ApiJsonParser.parseAppRelease(raw)
                }.getOrNull()
            } ?: return@launch
            // The activity may have started finishing while the request ran, so this is checked
            // again.
            if (info.needUpdate && !activity.isFinishing) {
                show(activity, info)
            }
        }
    }

    private fun show(activity: AppCompatActivity, info: ApiJsonParser.AppReleaseCheck) {
        val title = info.title.ifBlank { activity.getString(R.string.app_update_title) }
        val message = buildString {
            if (info.latestVersionName.isNotBlank()) {
                append(activity.getString(R.string.app_update_version, info.latestVersionName))
                append("\n\n")
            }
            append(info.message.ifBlank { activity.getString(R.string.app_update_message) })
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.app_update_later, null)
            .setCancelable(true)
        // Only http or https links get a download button; otherwise the dialog offers just the
        // dismiss button.
        val downloadUrl = info.downloadUrl.trim()
        if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
            dialog.setPositiveButton(R.string.app_update_go) { _, _ ->
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                }
            }
        }
        if (!activity.isFinishing) dialog.show()
    }
}
