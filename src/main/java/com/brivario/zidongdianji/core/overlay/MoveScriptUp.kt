/*
 * Works like the move-down helper but with offset -1: it reorders the script, passes the changed
 * entries to sync, reloads the list, rebuilds the rows and notifies the user.
 */
package com.brivario.zidongdianji.core.overlay

import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OverlayService.moveScriptUp(
    script: ScriptEntity,
    listHost: LinearLayout,
    themed: ContextThemeWrapper,
) {
    val changed =
        withContext(Dispatchers.IO) { ServiceLocator.scripts.moveRecorderScript(script.id, -1) }
    if (changed.isEmpty()) return
    withContext(Dispatchers.IO) { ServiceLocator.scriptSync.afterLocalReorder(changed) }
    val list = withContext(Dispatchers.IO) { ServiceLocator.scripts.listRecorderScripts() }
    // Redrawing runs back on the caller's dispatcher, since only the store calls are wrapped in IO
    // contexts.
    fillScriptPickerRows(listHost, this, themed, list)
    notifyUser("已上移「${script.name}」")
}
