package com.brivario.zidongdianji

import com.brivario.zidongdianji.core.di.ServiceLocator
import stubs.BackendServer

/**
 * One stand-in backend for the test process, its latest release the app's own (3), so no update
 * prompt; the app (already started by Robolectric) is pointed at it.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer(3, "1.0", "发现新版本", "修复已知问题", "https://download.example/zidongdianji.apk")
    }

    fun attach(): BackendServer {
        ServiceLocator.auth.setBaseUrl(server.baseUrl())
        return server
    }
}
