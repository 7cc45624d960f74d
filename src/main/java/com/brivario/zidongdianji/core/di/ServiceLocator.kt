/*
 * Central lazy holder for app-wide singletons. Call init first: it stores the application context,
 * and each dependency is built on first access and then shared. The database feeds scripts, and
 * session feeds apiClient. Auth, entitlement and scriptSync are built on top of the session and
 * client. Reading any context-based property before init throws from requireNotNull.
 */
package com.brivario.zidongdianji.core.di

import android.content.Context
import androidx.room.Room
import com.brivario.zidongdianji.auth.SecureSessionStore
import com.brivario.zidongdianji.config.ServerConfig
import com.brivario.zidongdianji.core.prefs.FeaturePrefs
import com.brivario.zidongdianji.data.local.db.AppDatabase
import com.brivario.zidongdianji.data.remote.ApiClient
import com.brivario.zidongdianji.data.repository.ScriptRepository
import com.brivario.zidongdianji.data.repository.ScriptSyncRepository
import com.brivario.zidongdianji.domain.usecase.auth.AuthRepository
import com.brivario.zidongdianji.domain.usecase.membership.EntitlementRepository

/** 轻量服务定位器。 */
object ServiceLocator {
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeping the application context avoids holding a shorter-lived context such as an
        // Activity.
        appContext = context.applicationContext
        // 清除地址覆盖（含会话存储中的字段）
        ServerConfig.overrideBaseUrl = null
        // Touching session here creates the store during init. runCatching swallows any failure
        // from building the store or writing to it.
        runCatching { session.baseUrlOverride = "" }
    }

    fun requireAppContext(): Context =
        requireNotNull(appContext) { "ServiceLocator.init() not called" }

    val database: AppDatabase by lazy {
        Room.databaseBuilder(requireNotNull(appContext), AppDatabase::class.java, "zidongdianji.db")
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3)
            .fallbackToDestructiveMigration()
            .build()
    }

    val scripts: ScriptRepository by lazy { ScriptRepository(database.scriptDao()) }

    val prefs: FeaturePrefs by lazy { FeaturePrefs(requireNotNull(appContext)) }

    val session: SecureSessionStore by lazy { SecureSessionStore(requireNotNull(appContext)) }

    val apiClient: ApiClient by lazy { ApiClient(session) }

    val auth: AuthRepository by lazy { AuthRepository(session, apiClient) }

    val entitlement: EntitlementRepository by lazy { EntitlementRepository(session, apiClient) }

    val scriptSync: ScriptSyncRepository by lazy {
        ScriptSyncRepository(scripts, apiClient, session, entitlement)
    }
}
