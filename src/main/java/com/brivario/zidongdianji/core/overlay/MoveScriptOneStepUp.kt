package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.data.local.entity.ScriptEntity

/**
 * 以偏移 -1 移动录制脚本，返回顺序发生变化的脚本 id。
 */
internal suspend fun moveScriptOneStepUp(script: ScriptEntity): List<Long> =
    ServiceLocator.scripts.moveRecorderScript(script.id, -1)
