package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator

/** 后台从库中加载待绑定的脚本实体。 */
internal suspend fun loadBindScript(scriptId: Long) =
    ServiceLocator.scripts.getScript(scriptId)
