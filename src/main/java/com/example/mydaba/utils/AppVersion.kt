/*
 * Holds the app and database version numbers and offers helpers built on them. getVersionInfo
 * snapshots the numbers into VersionInfo, parseVersionName and compareVersions order dotted
 * version names, and getMigrationSteps expands a gap in version codes into the codes to step
 * through. Nothing is stored between calls.
 */
package com.example.mydaba.utils

/**
 * 应用版本信息管理
 * 
 * 这个类集中管理应用版本号和数据库版本号
 * 在升级时：
 * 1. 修改VERSION_NAME (例如 "1.0" -> "1.1")
 * 2. 修改VERSION_CODE (例如 1 -> 2) 
 * 3. 如果数据库结构改变，修改DATABASE_VERSION
 */
object AppVersion {
    
    /**
     * App版本名称
     */
    val VERSION_NAME: String
        get() = "1.13"
    
    /**
     * App版本号 (必须是整数)
     * 每次发版都要递增
     */
    val VERSION_CODE: Int
        get() = 13
    
    /**
     * 数据库版本号
     * 当数据库Schema改变时需要递增
     */
    val DATABASE_VERSION: Int
        get() = 3
    
    /**
     * 最小支持的旧App版本
     */
    const val MIN_SUPPORTED_VERSION_NAME = "1.0"
    
    /**
     * 最小支持的旧App版本号
     */
    const val MIN_SUPPORTED_VERSION_CODE = 1
    
    /**
     * 获取版本信息对象
     */
    fun getVersionInfo(): VersionInfo {
        // buildType is fixed to "release" here.
        return VersionInfo(
            versionCode = VERSION_CODE,
            versionName = VERSION_NAME,
            databaseVersion = DATABASE_VERSION,
            buildType = "release"
        )
    }
    
    /**
     * 版本信息数据类
     */
    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val databaseVersion: Int,
        val buildType: String
    ) {
        fun getDisplayString(): String {
            return "v$versionName ($versionCode)"
        }
    }
    
    /**
     * 解析版本号 (major.minor.patch)
     * 缺失或无效的部分取默认值 (1.0.0)
     */
    fun parseVersionName(versionName: String): Triple<Int, Int, Int> {
        // Missing or non-numeric parts fall back to 1.0.0, so "1.13" parses to (1, 13, 0) and
        // "abc" to (1, 0, 0); any parts after the third are ignored.
        val parts = versionName.split(".")
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 1
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return Triple(major, minor, patch)
    }
    
    /**
     * 比较两个版本号
     * @return -1 if v1 < v2, 0 if v1 == v2, 1 if v1 > v2
     */
    fun compareVersions(v1: String, v2: String): Int {
        val (major1, minor1, patch1) = parseVersionName(v1)
        val (major2, minor2, patch2) = parseVersionName(v2)
        
        // The first differing part decides, and only the sign of the result matters: "1.9" against
        // "1.13" compares 9 with 13 as numbers and comes out negative.
        return when {
            major1 != major2 -> major1.compareTo(major2)
            minor1 != minor2 -> minor1.compareTo(minor2)
            else -> patch1.compareTo(patch2)
        }
    }
    
    /**
     * 检查App版本号是否受支持
     */
    fun isVersionSupported(versionCode: Int): Boolean {
        return versionCode >= MIN_SUPPORTED_VERSION_CODE
    }
    
    /**
     * 获取迁移步骤列表
     */
    fun getMigrationSteps(fromVersionCode: Int, toVersionCode: Int): List<Int> {
        if (fromVersionCode >= toVersionCode) return emptyList()
        // The range leaves out the start and includes the target, so going from 10 to 13 yields
        // [11, 12, 13]; equal or falling codes return an empty list at the guard above.
        return (fromVersionCode + 1..toVersionCode).toList()
    }
    
    /**
     * 显示版本号给用户 (格式: v1.0 (1))
     */
    fun formatVersionDisplay(versionName: String, versionCode: Int): String {
        return "v$versionName ($versionCode)"
    }
}
