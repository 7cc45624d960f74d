package com.brivario.zidongdianji.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brivario.zidongdianji.auth.WechatLoginBridge
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** 微信 SDK 回调入口：把登录授权结果交给 [WechatLoginBridge]。 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            val result = when {
                resp.errCode == BaseResp.ErrCode.ERR_OK -> WechatLoginBridge.Result(code = resp.code)
                resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> WechatLoginBridge.Result(errorMessage = "已取消微信登录")
                else -> WechatLoginBridge.Result(errorMessage = "微信登录失败(${resp.errCode})")
            }
            WechatLoginBridge.dispatch(result)
        }
        finish()
    }

    private companion object {
        /** 与登录页的 WECHAT_APP_ID 相同 */
        const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
