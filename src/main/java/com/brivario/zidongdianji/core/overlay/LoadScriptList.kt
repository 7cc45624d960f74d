/*
 * Fetches the recorder script list from the service locator's script store for the overlay
 * service.
 */
package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.data.local.entity.ScriptEntity

internal suspend fun OverlayService.loadScriptList(): List<ScriptEntity> {
    return ServiceLocator.scripts.listRecorderScripts()
}
