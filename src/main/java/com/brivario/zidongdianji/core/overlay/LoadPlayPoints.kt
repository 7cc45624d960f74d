package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator

/** 回放前后台加载脚本的点位列表。 */
internal suspend fun loadPlayPoints(scriptId: Long) =
    ServiceLocator.scripts.getPoints(scriptId)
