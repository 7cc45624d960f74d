package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator

/** 回放前后台加载脚本的动作列表。 */
internal suspend fun loadPlayActions(scriptId: Long) =
    ServiceLocator.scripts.getActions(scriptId)
