package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator

/** 回放前从库中后台加载脚本实体。 */
internal suspend fun loadPlayScript(scriptId: Long) =
    ServiceLocator.scripts.getScript(scriptId)
