package com.brivario.zidongdianji.auth

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * [com.brivario.zidongdianji.wxapi.WXEntryActivity] 把微信授权结果交给登录页。
 * 结果先缓冲，登录页回到前台后再收取，每条只交付一次。
 */
object WechatLoginBridge {
    data class Result(val code: String? = null, val errorMessage: String? = null)

    private val channel = Channel<Result>(Channel.BUFFERED)

    val results: Flow<Result> = channel.receiveAsFlow()

    fun dispatch(result: Result) {
        channel.trySend(result)
    }
}
