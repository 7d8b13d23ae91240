/*
 * Saves the current user's trips, incomes, expenses and stopovers as a Gson JSON snapshot,
 * restores such a snapshot into the Room database, and merges cloud rows fetched through
 * SyncService into the local tables. createLocalBackup writes the same JSON to a timestamped or
 * fixed file in filesDir, to latest_backup.json and, when possible, to the public Downloads
 * folder, then prunes older files. restoreFromLocalBackup reads and validates a snapshot, takes a
 * fresh safety backup through createLocalBackup, and only then replaces the user's rows inside one
 * transaction. The listing, pruning and info helpers share the file-name constants, so a naming
 * change must stay consistent across writing, pruning and listing.
 */
package com.example.mydaba.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.room.withTransaction
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.supabase.SyncService
import com.example.mydaba.supabase.SyncStateManager
import com.example.mydaba.supabase.UserManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * All state is constants plus one shared Gson and one shared date formatter; each public function
 * takes a Context only to reach filesDir and the database.
 */
object BackupUtil {
    private const val TAG = "BackupUtil"
    private const val BACKUP_PREFIX = "mydaba_backup_"
    private const val BACKUP_EXTENSION = ".json"
    /**
     * Counted over the files getLocalBackups returns, which include the fixed overwrite-mode file
     * but never latest_backup.json.
     */
    private const val MAX_BACKUPS = 10  // 最多保留10个备份
    /**
     * This name lacks the trailing underscore of BACKUP_PREFIX, so the file filters must match it
     * separately by equality.
     */
    private const val OVERWRITE_BACKUP_NAME = "mydaba_backup.json"  // 覆盖模式备份文件名
    private val gson = Gson()
    /**
     * Second precision: two non-overwrite backups made within the same second get the same name,
     * and the later write replaces the earlier file.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
    /**
     * Rewritten by every createLocalBackup call and read by restoreFromLocalBackup when no file is
     * passed; its name lacks BACKUP_PREFIX, so listing and pruning never touch it.
     */
    private const val LATEST_BACKUP_NAME = "latest_backup.json"

    /**
     * 创建本地备份
     * @param context 上下文
     * @param overwriteMode 是否使用覆盖模式（固定文件名，总是覆盖）
     * @return BackupResult 备份结果
     */
    suspend fun createLocalBackup(
        context: Context, 
        overwriteMode: Boolean = false
    ): BackupResult = withContext(Dispatchers.IO) {
        // Any failure before the result is built, including a failing write to filesDir, becomes
        // BackupResult.Error instead of being thrown; only the Downloads copy has its own catch.
        try {
            val database = AppDatabase.getDatabase(context)
            val tripDao = database.tripDao()
            val incomeDao = database.incomeDao()
            val expenseDao = database.expenseDao()
            val stopoverDao = database.stopoverDao()
            
            // 获取当前用户ID，确保只备份属于当前用户的数据
            val currentUserId = UserManager.getUserId()
            
            // 收集所有数据
            val trips = tripDao.getAllTrips(currentUserId).first()
            // Each DAO query is a Flow; first() takes one snapshot of this user's current rows
            // instead of observing later changes.
            val incomes = incomeDao.getAllIncomes(currentUserId).first()
            val expenses = expenseDao.getAllExpenses(currentUserId).first()
            val stopovers = stopoverDao.getAllStopovers(currentUserId).first()
            
            // 创建备份数据
            val (versionCode, versionName) = VersionManager.getCurrentVersionInfo(context)
            // userId is stored as null when the id is blank, so a backup made without a signed-in
            // user carries no owner.
            val backupData = BackupData(
                trips = trips,
                incomes = incomes,
                expenses = expenses,
                stopovers = stopovers,
                appVersionCode = versionCode,
                appVersionName = versionName,
                userId = currentUserId.takeIf { it.isNotBlank() }
            )
            
            // 序列化为JSON
            val backupJson = gson.toJson(backupData)
            
            // 生成文件名
            val timestamp = dateFormat.format(Date())
            val backupFiles = mutableListOf<File>()
            
            // 保存到应用内部存储（主备份）
            val backupFile = if (overwriteMode) {
                // Overwrite mode keeps reusing one primary file; otherwise each call adds a new
                // timestamped file.
                File(context.filesDir, OVERWRITE_BACKUP_NAME)
            } else {
                File(context.filesDir, "$BACKUP_PREFIX$timestamp$BACKUP_EXTENSION")
            }
            backupFile.writeText(backupJson)
            backupFiles.add(backupFile)
            
            // 同时保存一份到固定名称（用于快速恢复）
            val latestBackupFile = File(context.filesDir, LATEST_BACKUP_NAME)
            // Written after the primary file, so if this write throws, the primary file is already
            // on disk while the call still reports Error.
            latestBackupFile.writeText(backupJson)
            backupFiles.add(latestBackupFile)
            
            // 尝试保存到公共下载目录
            try {
                // The public copy is best effort: a failure here is only logged, and the backup
                // still counts as successful.
                val publicBackupDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val publicBackupFile = if (overwriteMode) {
                    File(publicBackupDir, OVERWRITE_BACKUP_NAME)
                } else {
                    File(publicBackupDir, "$BACKUP_PREFIX$timestamp$BACKUP_EXTENSION")
                }
                publicBackupFile.writeText(backupJson)
                backupFiles.add(publicBackupFile)
            } catch (e: Exception) {
                Log.w(TAG, "Could not save to public downloads: ${e.message}")
            }
            
            // 清理旧备份（保留最近10个）
            if (!overwriteMode) {
                // Pruning runs after the writes, so the file just written is newest by
                // lastModified and stays among the kept ones; only filesDir is pruned, never the
                // copies in Downloads.
                cleanOldBackups(context)
            } else {
                // 覆盖模式下，清理所有其他旧备份文件
                cleanAllBackupsExceptCurrent(context, backupFile.name)
            }
            
            // The counts are the sizes of the lists read above, so they describe what was
            // serialized, whether or not the Downloads copy was written.
            val summary = buildString {
                appendLine("备份成功！")
                appendLine("行程: ${trips.size} 条")
                appendLine("收入: ${incomes.size} 条")
                appendLine("支出: ${expenses.size} 条")
                append("途径点: ${stopovers.size} 个")
            }
            
            Log.d(TAG, "Backup created successfully: ${backupFile.absolutePath}")
            // The returned file is the primary internal file, never the Downloads copy or
            // latest_backup.json.
            BackupResult.Success(backupFile, summary)
            
        } catch (e: Exception) {
            Log.e(TAG, "Backup failed: ${e.message}", e)
            BackupResult.Error("备份失败: ${e.message}", e)
        }
    }
    
    /**
     * 从本地备份恢复数据
     * @param context 上下文
     * @param backupFile 备份文件（可选，默认使用最新备份）
     */
    suspend fun restoreFromLocalBackup(
        context: Context,
        backupFile: File? = null
    ): RestoreResult = withContext(Dispatchers.IO) {
        try {
            // 确定要恢复的备份文件
            val fileToRestore = backupFile ?: File(context.filesDir, LATEST_BACKUP_NAME)
            
            // With no file given, latest_backup.json is used even when timestamped backups exist;
            // a missing file yields Error without touching the database.
            if (!fileToRestore.exists()) {
                return@withContext RestoreResult.Error("未找到备份文件")
            }
            
            // 读取备份文件
            val backupJson = fileToRestore.readText()
            
            // 解析备份数据
            val data = gson.fromJson<BackupData>(
                backupJson,
                object : TypeToken<BackupData>() {}.type
            )
            
            // 验证备份数据有效性
            if (!validateBackupData(data)) {
                // Returning here leaves the database and the backup files untouched, since the
                // safety backup is only taken afterwards.
                return@withContext RestoreResult.Error("备份数据损坏或版本不兼容")
            }
            
            val database = AppDatabase.getDatabase(context)
            // Restored rows are reassigned to whoever is signed in now, not to the userId stored
            // in the snapshot.
            val currentUserId = UserManager.getUserId()
            
            // 1. 先备份当前数据
            // Without that copy the replaced data could not be recovered, so the restore stops.
            val safetyBackup = createLocalBackup(context, false)
            // The JSON was already read into memory above, which matters because this call
            // rewrites latest_backup.json with the pre-restore data and may prune the oldest
            // timestamped file.
            if (safetyBackup is BackupResult.Error) {
                return@withContext RestoreResult.Error("恢复前备份当前数据失败: ${safetyBackup.message}")
            }
            
            // The deletes and inserts run in one transaction, so a failing insert leaves the
            // current data as it was.
            database.withTransaction {
                // 2. 清空当前数据（根据用户ID）
                database.tripDao().deleteAll(currentUserId)
                // Each deleteAll is scoped to the current user id, so rows of other users in the
                // same tables remain.
                database.incomeDao().deleteAll(currentUserId)
                database.expenseDao().deleteAll(currentUserId)
                database.stopoverDao().deleteAll(currentUserId)
            
                delay(100)
            
                // 3. 恢复数据（绑定到当前用户）
                var tripsCount = 0
                // copy keeps every other field from the backup, including ids; isSynced false and
                // a fresh updatedAt mark each restored row as a local change.
                data.trips.forEach { trip ->
                    val newTrip = trip.copy(
                        userId = currentUserId,
                        isSynced = false,
                        updatedAt = System.currentTimeMillis()
                    )
                    database.tripDao().insert(newTrip)
                    // Each element is inserted once, so every counter ends equal to its list size;
                    // a backup holding 3 trips reports 3.
                    tripsCount++
                }
            
                var incomesCount = 0
                data.incomes.forEach { income ->
                    val newIncome = income.copy(
                        userId = currentUserId,
                        isSynced = false,
                        updatedAt = System.currentTimeMillis()
                    )
                    database.incomeDao().insert(newIncome)
                    incomesCount++
                }
            
                var expensesCount = 0
                data.expenses.forEach { expense ->
                    val newExpense = expense.copy(
                        userId = currentUserId,
                        isSynced = false,
                        updatedAt = System.currentTimeMillis()
                    )
                    database.expenseDao().insert(newExpense)
                    expensesCount++
                }
            
                var stopoversCount = 0
                data.stopovers.forEach { stopover ->
                    val newStopover = stopover.copy(
                        userId = currentUserId,
                        isSynced = false,
                        updatedAt = System.currentTimeMillis()
                    )
                    database.stopoverDao().insert(newStopover)
                    stopoversCount++
                }
            
                val summary = buildString {
                    appendLine("恢复成功！")
                    appendLine("行程: $tripsCount 条")
                    appendLine("收入: $incomesCount 条")
                    appendLine("支出: $expensesCount 条")
                    append("途径点: $stopoversCount 个")
                }
            
                Log.d(TAG, "Restore completed: $summary")
                // As the last expression of the transaction block, this Success becomes the value
                // of withTransaction and so of the function; an exception inside rolls back and
                // falls to the catch below.
                RestoreResult.Success(summary, RestoreStats(tripsCount, incomesCount, expensesCount, stopoversCount))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Restore failed: ${e.message}", e)
            RestoreResult.Error("恢复失败: ${e.message}", e)
        }
    }
    
    /**
     * 从云端合并数据
     * @param context 上下文
     * @param resolution 冲突解决策略
     * @return RestoreResult 合并结果
     */
    suspend fun mergeFromCloud(
        context: Context,
        resolution: DataMergeUtil.Resolution = DataMergeUtil.Resolution.REMOTE_WINS
    ): RestoreResult = withContext(Dispatchers.IO) {
        try {
            val currentUserId = UserManager.getUserId()
            // Returns before any SyncStateManager notification, so observers see no sync start
            // when no user is signed in.
            if (currentUserId.isBlank()) {
                return@withContext RestoreResult.Error("用户未登录")
            }
            
            // 1. 从Supabase获取云端数据
            SyncStateManager.notifySyncStart(0, "正在从云端拉取数据...")
            
            // Rows arrive as JSON strings keyed by table name; a missing key becomes an empty list
            // through orEmpty, so that table contributes no remote rows.
            val cloudData = SyncService.fetchAllDataByUserId(currentUserId)
            
            // 解析云端数据（每行一个JSON字符串）
            val remoteTrips: List<Trip> = cloudData["trips"].orEmpty().map { gson.fromJson(it, Trip::class.java) }
            val remoteIncomes: List<Income> = cloudData["incomes"].orEmpty().map { gson.fromJson(it, Income::class.java) }
            val remoteExpenses: List<Expense> = cloudData["expenses"].orEmpty().map { gson.fromJson(it, Expense::class.java) }
            val remoteStopovers: List<Stopover> = cloudData["stopovers"].orEmpty().map { gson.fromJson(it, Stopover::class.java) }
            
            // 2. 获取本地数据
            val database = AppDatabase.getDatabase(context)
            // Local rows are a one-time snapshot, and all merge decisions are computed from these
            // lists before any write happens.
            val localTrips = database.tripDao().getAllTrips(currentUserId).first()
            val localIncomes = database.incomeDao().getAllIncomes(currentUserId).first()
            val localExpenses = database.expenseDao().getAllExpenses(currentUserId).first()
            val localStopovers = database.stopoverDao().getAllStopovers(currentUserId).first()
            
            // 3. 执行合并
            val mergeResult = DataMergeUtil.mergeAll(
                localTrips, localIncomes, localExpenses, localStopovers,
                remoteTrips, remoteIncomes, remoteExpenses, remoteStopovers,
                resolution
            )
            
            // 4. 应用合并结果到本地数据库
            SyncStateManager.notifySyncProgress(1, 4, "正在合并行程数据...")
            // Progress is reported as steps 1 to 4, one per table, before its writes; each DAO
            // call commits on its own, so an exception partway leaves earlier tables already
            // merged. Inserted and updated rows are stamped with the current user and isSynced
            // true; deleted rows are passed unchanged.
            mergeResult.tripResult.toInsert.forEach { trip ->
                database.tripDao().insert(trip.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.tripResult.toUpdate.forEach { trip ->
                database.tripDao().update(trip.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.tripResult.toDelete.forEach { trip ->
                database.tripDao().delete(trip)
            }
            
            SyncStateManager.notifySyncProgress(2, 4, "正在合并收入数据...")
            mergeResult.incomeResult.toInsert.forEach { income ->
                database.incomeDao().insert(income.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.incomeResult.toUpdate.forEach { income ->
                database.incomeDao().update(income.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.incomeResult.toDelete.forEach { income ->
                database.incomeDao().delete(income)
            }
            
            SyncStateManager.notifySyncProgress(3, 4, "正在合并支出数据...")
            mergeResult.expenseResult.toInsert.forEach { expense ->
                database.expenseDao().insert(expense.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.expenseResult.toUpdate.forEach { expense ->
                database.expenseDao().update(expense.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.expenseResult.toDelete.forEach { expense ->
                database.expenseDao().delete(expense)
            }
            
            SyncStateManager.notifySyncProgress(4, 4, "正在合并途径点数据...")
            mergeResult.stopoverResult.toInsert.forEach { stopover ->
                database.stopoverDao().insert(stopover.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.stopoverResult.toUpdate.forEach { stopover ->
                database.stopoverDao().update(stopover.copy(userId = currentUserId, isSynced = true))
            }
            mergeResult.stopoverResult.toDelete.forEach { stopover ->
                database.stopoverDao().delete(stopover)
            }
            
            // The stats hold each table's totalChanges from the merge result, not counts read back
            // from the database.
            val stats = RestoreStats(
                tripsRestored = mergeResult.tripResult.totalChanges,
                incomesRestored = mergeResult.incomeResult.totalChanges,
                expensesRestored = mergeResult.expenseResult.totalChanges,
                stopoversRestored = mergeResult.stopoverResult.totalChanges
            )
            
            SyncStateManager.notifySyncSuccess(mergeResult.totalChanges, "数据合并完成")
            
            RestoreResult.Success(mergeResult.getSummary(), stats)
            
        } catch (e: Exception) {
            Log.e(TAG, "Merge from cloud failed: ${e.message}", e)
            // Observers receive notifySyncError in addition to the returned Error, closing the
            // notifySyncStart sent earlier.
            SyncStateManager.notifySyncError("合并失败: ${e.message}")
            RestoreResult.Error("合并失败: ${e.message}", e)
        }
    }

    
    /**
     * 验证备份数据有效性
     */
    private fun validateBackupData(backupData: BackupData): Boolean {
        // 检查版本兼容性
        if (backupData.version < 1 || backupData.version > 3) {
            // Accepted versions are 1, 2 and 3 inclusive; 0 or 4 returns false before the row
            // lists are inspected.
            return false
        }
        
        // 至少要有一些数据
        val hasData = backupData.trips.isNotEmpty() || 
                      backupData.incomes.isNotEmpty() || 
                      backupData.expenses.isNotEmpty() ||
                      backupData.stopovers.isNotEmpty()
        
        // An all-empty snapshot returns false even with a valid version, so an empty backup can
        // never be restored.
        return hasData
    }
    
    /**
     * 获取所有本地备份文件（按时间排序）
     */
    fun getLocalBackups(context: Context): List<File> {
        // listFiles returns null when the directory cannot be read, which becomes an empty list;
        // sorting newest first puts the latest timestamped or overwrite file at index 0.
        return context.filesDir.listFiles { file ->
            (file.name.startsWith(BACKUP_PREFIX) || file.name == OVERWRITE_BACKUP_NAME) && 
            file.name.endsWith(BACKUP_EXTENSION)
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
    
    /**
     * 获取最新备份文件
     */
    fun getLatestBackup(context: Context): File? {
        val latestFile = File(context.filesDir, LATEST_BACKUP_NAME)
        // Prefers latest_backup.json and falls back to the newest listed backup only when that
        // file is absent.
        return if (latestFile.exists()) latestFile else getLocalBackups(context).firstOrNull()
    }
    
    /**
     * 清理旧备份
     */
    private fun cleanOldBackups(context: Context) {
        try {
            val backups = getLocalBackups(context)
            if (backups.size > MAX_BACKUPS) {
                // With 12 listed files, drop(10) leaves the two oldest, and those are deleted; the
                // Boolean from delete is not checked, so a failed deletion goes unreported.
                backups.drop(MAX_BACKUPS).forEach { it.delete() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clean old backups: ${e.message}")
        }
    }
    
    /**
     * 清理所有备份文件（除了当前备份和最新备份）
     */
    private fun cleanAllBackupsExceptCurrent(context: Context, currentBackupName: String) {
        try {
            // This filter has no extension check, so any file starting with BACKUP_PREFIX is
            // deleted; the current fixed file and latest_backup.json are kept.
            context.filesDir.listFiles { file ->
                (file.name.startsWith(BACKUP_PREFIX) || file.name == OVERWRITE_BACKUP_NAME) &&
                        file.name != currentBackupName &&
                        file.name != LATEST_BACKUP_NAME
            }?.forEach { it.delete() }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clean backups: ${e.message}")
        }
    }
    
    /**
     * 获取备份信息
     */
    fun getBackupInfo(context: Context): BackupInfo {
        val backups = getLocalBackups(context)
        // Built from getLocalBackups, so latest_backup.json is left out of totalBackups and
        // totalSizeBytes, and latestBackupInfo can name a different file than getLatestBackup
        // returns.
        val latestBackup = backups.firstOrNull()
        
        return BackupInfo(
            totalBackups = backups.size,
            latestBackupInfo = latestBackup?.let {
                BackupFileInfo(
                    name = it.name,
                    path = it.absolutePath,
                    sizeBytes = it.length(),
                    lastModified = it.lastModified()
                )
            },
            totalSizeBytes = backups.sumOf { it.length() }
        )
    }
    
    /**
     * 格式化备份大小
     */
    fun formatBackupSize(bytes: Long): String {
        return when {
            // Thresholds are binary: 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576 gives "1.0
            // MB"; String.format uses the default locale, so the decimal separator follows the
            // device.
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        }
    }
    
    /**
     * 格式化备份时间
     */
    fun formatBackupTime(timestamp: Long): String {
        return try {
            // A new formatter is made per call; output has minute precision in the device time
            // zone, and any exception yields the fixed unknown-time text.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            formatter.format(Date(timestamp))
        } catch (e: Exception) {
            "未知时间"
        }
    }
}
