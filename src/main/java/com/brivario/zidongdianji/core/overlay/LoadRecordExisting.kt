package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator

/** [OverlayService.startRecording] 后台加载追加模式的现有动作。 */
internal suspend fun loadRecordExisting(targetScriptId: Long) =
    ServiceLocator.scripts.getActions(targetScriptId)
