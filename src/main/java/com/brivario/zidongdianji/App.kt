package com.brivario.zidongdianji

import android.app.Application
import com.brivario.zidongdianji.core.di.ServiceLocator

/** 应用入口：初始化服务定位器。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }
}
