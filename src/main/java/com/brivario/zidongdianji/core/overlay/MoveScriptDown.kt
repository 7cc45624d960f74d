/*
 * Moves one recorder script a step down by passing offset 1 to the store on the IO dispatcher,
 * then hands the changed entries to sync, reloads the list and redraws the picker rows.
 */
package com.brivario.zidongdianji.core.overlay

import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OverlayService.moveScriptDown(
    script: ScriptEntity,
    listHost: LinearLayout,
    themed: ContextThemeWrapper,
) {
    val changed =
        withContext(Dispatchers.IO) { ServiceLocator.scripts.moveRecorderScript(script.id, 1) }
    // An empty change set returns early, so no sync, redraw or notice happens.
    if (changed.isEmpty()) return
    withContext(Dispatchers.IO) { ServiceLocator.scriptSync.afterLocalReorder(changed) }
    val list = withContext(Dispatchers.IO) { ServiceLocator.scripts.listRecorderScripts() }
    fillScriptPickerRows(listHost, this, themed, list)
    notifyUser("已下移「${script.name}」")
}
