package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.di.ServiceLocator

/**
 * 本地重排后把顺序改动过的脚本 id 交给同步层。
 */
internal suspend fun notifyLocalReorder(changed: List<Long>) {
    // These are the ids whose order changed, for example the list from moveScriptOneStepUp.
    ServiceLocator.scriptSync.afterLocalReorder(changed)
}
