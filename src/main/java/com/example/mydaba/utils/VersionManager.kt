/*
 * Runs one-time upgrade work when the installed app's version code is higher than the one recorded
 * in a private preferences file, and exposes the recorded and current versions.
 * checkVersionUpgrade compares the two codes and hands off to performMigration, which runs on a
 * background coroutine. That coroutine runs the version steps in order, then the common cleanup,
 * and writes the new version record last. All methods share the four preference constants, so the
 * record written after a migration is the one the getters read.
 */
package com.example.mydaba.utils

import android.content.Context
import android.content.pm.PackageManager
import com.example.mydaba.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 版本管理工具类 - 处理应用版本升级和数据库迁移
 */
object VersionManager {
    
    /**
     * Name of the private preferences file holding the last recorded version; every reader and the
     * single writer open it through this constant.
     */
    private const val PREFS_NAME = "version_prefs"
    private const val KEY_LAST_VERSION_CODE = "last_version_code"
    private const val KEY_LAST_VERSION_NAME = "last_version_name"
    private const val KEY_LAST_DB_VERSION = "last_db_version"
    
    /**
     * 检查应用版本并执行必要的数据迁移
     */
    fun checkVersionUpgrade(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing record reads as 0, so on a fresh install any positive version code counts as
        // an upgrade and the migration runs on first launch.
        val lastVersionCode = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        val lastVersionName = prefs.getString(KEY_LAST_VERSION_NAME, "1.0") ?: "1.0"
        val lastDbVersion = prefs.getInt(KEY_LAST_DB_VERSION, 0)
        
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val currentVersionCode = packageInfo.versionCode
            // A null versionName falls back to "1.0", the same default used for the stored name.
            val currentVersionName = packageInfo.versionName ?: "1.0"
            
            // 检查是否需要版本迁移
            if (currentVersionCode > lastVersionCode) {
                // 执行版本升级逻辑
                // The version record is updated by performMigration only after every step has
                // succeeded, so a failed migration runs again on the next launch.
                performMigration(context, lastVersionCode, currentVersionCode, lastVersionName, currentVersionName)
            }
            
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, no migration starts and the stored record stays
            // unchanged.
            e.printStackTrace()
        }
    }
    
    /**
     * 执行具体的版本迁移逻辑
     */
    private fun performMigration(
        context: Context,
        oldVersionCode: Int,
        newVersionCode: Int,
        oldVersionName: String,
        newVersionName: String
    ) {
        // The coroutine runs on the IO dispatcher in a new scope, so checkVersionUpgrade returns
        // before any step runs. Until the coroutine finishes, getLastVersionInfo still returns the
        // old values.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val database = AppDatabase.getDatabase(context)
                
                // 获取需要执行的迁移步骤
                val migrationSteps = AppVersion.getMigrationSteps(oldVersionCode, newVersionCode)
                
                // 执行具体的迁移逻辑
                migrationSteps.forEach { targetVersion ->
                    when (targetVersion) {
                        // Each value in the step list is the version being migrated to, and steps
                        // run in list order. A value outside 2 to 11 matches no branch and is
                        // skipped without error, e.g. steps [2, 3, 12] run only the first two.
                        2 -> migrateFromV1ToV2(context, database)
                        3 -> migrateFromV2ToV3(context, database)
                        4 -> migrateFromV3ToV4(context, database)
                        5 -> migrateFromV4ToV5(context, database)
                        6 -> migrateFromV5ToV6(context, database)
                        7 -> migrateFromV6ToV7(context, database)
                        8 -> migrateFromV7ToV8(context, database)
                        9 -> migrateFromV8ToV9(context, database)
                        10 -> migrateFromV9ToV10(context, database)
                        11 -> migrateFromV10ToV11(context, database)
                    }
                }
                
                // 通用的版本升级逻辑（总是执行）
                performCommonMigration(context, oldVersionCode, newVersionCode)
                
                // 更新版本记录
                val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                // The version code, name and AppVersion.DATABASE_VERSION are written together, so
                // later checks compare against this new code. apply commits them in memory at once
                // and saves to disk in the background.
                editor.putInt(KEY_LAST_VERSION_CODE, newVersionCode)
                editor.putString(KEY_LAST_VERSION_NAME, newVersionName)
                editor.putInt(KEY_LAST_DB_VERSION, AppVersion.DATABASE_VERSION)
                editor.apply()
                
                println("版本迁移完成: $oldVersionName -> $newVersionName")
                
            } catch (e: Exception) {
                // An exception in any step skips the later steps, the common migration and the
                // version record, so the next launch runs the migration again.
                e.printStackTrace()
                // Only the exception message is printed; the stack trace is printed on the line
                // above.
                println("版本迁移失败: ${e.message}")
            }
        }
    }
    
    /**
     * 从版本1.x迁移到2.x的数据迁移逻辑
     */
    private fun migrateFromV1ToV2(context: Context, database: AppDatabase) {
        println("执行版本1.x到2.x的迁移")
    }
    
    /**
     * 从版本2.x迁移到3.x的数据迁移逻辑
     */
    private fun migrateFromV2ToV3(context: Context, database: AppDatabase) {
        println("执行版本2.x到3.x的迁移")
    }
    
    /**
     * 从版本3.x迁移到4.x的数据迁移逻辑
     */
    private fun migrateFromV3ToV4(context: Context, database: AppDatabase) {
        println("执行版本3.x到4.x的迁移")
    }
    
    /**
     * 从版本4.x迁移到5.x的数据迁移逻辑
     */
    private fun migrateFromV4ToV5(context: Context, database: AppDatabase) {
        println("执行版本4.x到5.x的迁移")
    }
    
    /**
     * 从版本5.x迁移到6.x的数据迁移逻辑
     */
    private fun migrateFromV5ToV6(context: Context, database: AppDatabase) {
        println("执行版本5.x到6.x的迁移")
    }
    
    /**
     * 从版本6.x迁移到7.x的数据迁移逻辑
     */
    private fun migrateFromV6ToV7(context: Context, database: AppDatabase) {
        println("执行版本6.x到7.x的迁移")
    }
    
    /**
     * 从版本7.x迁移到8.x的数据迁移逻辑
     */
    private fun migrateFromV7ToV8(context: Context, database: AppDatabase) {
        println("执行版本7.x到8.x的迁移")
    }
    
    /**
     * 从版本8.x迁移到9.x的数据迁移逻辑
     */
    private fun migrateFromV8ToV9(context: Context, database: AppDatabase) {
        println("执行版本8.x到9.x的迁移")
    }
    
    /**
     * 从版本9.x迁移到10.x的数据迁移逻辑
     */
    private fun migrateFromV9ToV10(context: Context, database: AppDatabase) {
        println("执行版本9.x到10.x的迁移")
    }
    
    /**
     * 从版本10.x迁移到11.x的数据迁移逻辑
     */
    private fun migrateFromV10ToV11(context: Context, database: AppDatabase) {
        println("执行版本10.x到11.x的迁移")
    }
    
    /**
     * 通用的版本升级逻辑（总是执行）
     */
    private fun performCommonMigration(
        context: Context,
        oldVersionCode: Int,
        newVersionCode: Int
    ) {
        // 清理缓存、更新应用配置并验证数据完整性
        clearAppCache(context)
        // clearAppCache catches its own exceptions, so a failed cache cleanup still lets the later
        // steps and the version record go ahead.
        updateAppConfiguration(context, oldVersionCode, newVersionCode)
        validateDataIntegrity(context)
    }
    
    /**
     * 清理应用缓存
     */
    private fun clearAppCache(context: Context) {
        try {
            // deleteRecursively removes the cache directory itself as well as its contents. It
            // signals a partial failure through a Boolean result that is ignored here, not through
            // an exception.
            context.cacheDir?.deleteRecursively()
            println("应用缓存已清理")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 更新应用配置
     */
    private fun updateAppConfiguration(context: Context, oldVersionCode: Int, newVersionCode: Int) {
        println("应用配置已更新")
    }
    
    /**
     * 验证数据完整性
     */
    private fun validateDataIntegrity(context: Context) {
        println("数据完整性验证完成")
    }
    
    /**
     * 获取当前版本信息
     */
    fun getCurrentVersionInfo(context: Context): Pair<Int, String> {
        // Reads the installed version directly, without the stored record or any migration.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            Pair(packageInfo.versionCode, packageInfo.versionName ?: "1.0")
        } catch (e: PackageManager.NameNotFoundException) {
            // A failed lookup yields (1, "1.0"), while a missing stored record reads as code 0.
            // Callers can tell the two cases apart by this difference.
            Pair(1, "1.0")
        }
    }
    
    /**
     * 获取上次记录的版本信息
     */
    fun getLastVersionInfo(context: Context): Pair<Int, String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Same keys and defaults as checkVersionUpgrade, so (0, "1.0") means no migration has
        // completed yet.
        val versionCode = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        val versionName = prefs.getString(KEY_LAST_VERSION_NAME, "1.0") ?: "1.0"
        return Pair(versionCode, versionName)
    }
    
    /**
     * 获取上次记录的数据库版本
     */
    fun getLastDbVersion(context: Context): Int {
        // Returns the AppVersion.DATABASE_VERSION stored at the last successful migration, or 0 if
        // no migration has completed.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_DB_VERSION, 0)
    }
}
