/*
 * Reconciles locally stored trips, incomes, expenses and stopovers with a remote copy and reports,
 * per entity type, which records should be inserted, updated or deleted locally and which
 * timestamp conflicts arose; nothing is written by this code itself. Each merge function keys both
 * lists by id and walks only the remote records, so a record that exists only locally yields no
 * action at all. mergeAll must run the trip merge first, because its outcome decides which trip
 * ids the income, expense and stopover merges accept; children of any other trip are skipped. The
 * four per-type results are gathered in AllDataMergeResult, whose flags, counters and summary are
 * all derived from those lists.
 */
package com.example.mydaba.utils

import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip

/**
 * 数据合并工具类
 * 负责处理本地和远程数据的合并逻辑
 */
object DataMergeUtil {

    /**
     * 冲突解决策略
     */
    enum class Resolution {
        /** 本地数据优先 */
        LOCAL_WINS,
        /** 远程数据优先 */
        REMOTE_WINS,
        /** 合并策略 */
        MERGE
    }

    /**
     * 合并结果
     */
    data class MergeResult<T>(
        /** 需要插入的数据 */
        val toInsert: List<T>,
        /** 需要更新的数据 */
        val toUpdate: List<T>,
        /** 需要删除的数据 */
        val toDelete: List<T>,
        /** 冲突数据 */
        val conflicts: List<Conflict<T>>
    ) {
        /** 是否有任何变更 */
        val hasChanges: Boolean
            get() = toInsert.isNotEmpty() || toUpdate.isNotEmpty() || toDelete.isNotEmpty()

        /** 是否有冲突 */
        val hasConflicts: Boolean
            get() = conflicts.isNotEmpty()

        /** 总变更数 */
        val totalChanges: Int
            get() = toInsert.size + toUpdate.size + toDelete.size
    }

    /**
     * 冲突信息
     */
    data class Conflict<T>(
        val local: T,
        val remote: T,
        val resolution: Resolution
    )

    /**
     * 行程数据合并
     * @param localTrips 本地行程列表
     * @param remoteTrips 远程行程列表
     * @param resolution 冲突解决策略
     * @return 合并结果
     */
    fun mergeTrips(
        localTrips: List<Trip>,
        remoteTrips: List<Trip>,
        resolution: Resolution = Resolution.REMOTE_WINS
    ): MergeResult<Trip> {
        /**
         * Keying by id means that if a list holds the same id twice, only the later entry takes
         * part in the merge.
         */
        val localMap = localTrips.associateBy { it.id }.toMutableMap()
        val remoteMap = remoteTrips.associateBy { it.id }

        /**
         * These accumulators become the MergeResult fields; conflicts are kept apart from
         * toUpdate, so a conflict settled by REMOTE_WINS appears in both lists.
         */
        val toInsert = mutableListOf<Trip>()
        val toUpdate = mutableListOf<Trip>()
        val toDelete = mutableListOf<Trip>()
        val conflicts = mutableListOf<Conflict<Trip>>()

        // 处理远程数据
        remoteMap.forEach { (id, remoteTrip) ->
            val localTrip = localMap[id]

            // Branches are tried in order, so a remote deletion wins over everything, including an
            // already deleted local copy, and the timestamp comparison is reached only when
            // neither side is deleted. Equal timestamps match no branch and produce no action.
            when {
                // 本地不存在，直接插入
                localTrip == null -> {
                    // A remote record that is already deleted and was never stored locally is
                    // ignored rather than inserted.
                    if (!remoteTrip.isDeleted) {
                        toInsert.add(remoteTrip)
                    }
                }
                // 远程已删除，本地也删除
                remoteTrip.isDeleted -> {
                    // The local instance, not the remote one, is queued for deletion, so the
                    // caller removes exactly the object it holds.
                    toDelete.add(localTrip)
                    localMap.remove(id)
                }
                // 本地已删除，不恢复
                localTrip.isDeleted -> {
                    // A locally deleted record is not revived by a remote edit, whatever the
                    // timestamps.
                    localMap.remove(id)
                }
                // 根据最后修改时间决定使用哪个版本
                localTrip.updatedAt < remoteTrip.updatedAt -> {
                    // Example: local updatedAt 100, remote 200, so the remote version is queued as
                    // an update with no conflict entry.
                    toUpdate.add(remoteTrip)
                    localMap.remove(id)
                }
                // 本地较新，有冲突
                localTrip.updatedAt > remoteTrip.updatedAt -> {
                    // Example: local 300, remote 200, so a Conflict carrying the chosen resolution
                    // is always recorded; only REMOTE_WINS also queues the remote version, while
                    // LOCAL_WINS and MERGE both leave the local record as it is.
                    conflicts.add(Conflict(localTrip, remoteTrip, resolution))
                    // 如果远程优先，使用远程数据
                    if (resolution == Resolution.REMOTE_WINS) {
                        toUpdate.add(remoteTrip)
                        localMap.remove(id)
                    }
                    // 否则保留本地数据不变
                }
                // 时间相同，保留本地数据
            }
        }

        /**
         * totalChanges and hasChanges on the result look only at the three action lists, so a
         * conflict that kept the local version counts as no change.
         */
        return MergeResult(
            toInsert = toInsert,
            toUpdate = toUpdate,
            toDelete = toDelete,
            conflicts = conflicts
        )
    }

    /**
     * 收入数据合并
     * @param localIncomes 本地收入列表
     * @param remoteIncomes 远程收入列表
     * @param validTripIds 有效的行程ID集合（确保关联完整性）
     * @param resolution 冲突解决策略
     * @return 合并结果
     */
    fun mergeIncomes(
        localIncomes: List<Income>,
        remoteIncomes: List<Income>,
        validTripIds: Set<String>,
        resolution: Resolution = Resolution.REMOTE_WINS
    ): MergeResult<Income> {
        val localMap = localIncomes.associateBy { it.id }.toMutableMap()
        val remoteMap = remoteIncomes.associateBy { it.id }

        val toInsert = mutableListOf<Income>()
        val toUpdate = mutableListOf<Income>()
        val toDelete = mutableListOf<Income>()
        val conflicts = mutableListOf<Conflict<Income>>()

        // Same decision table as mergeTrips, preceded by a check on the parent trip id.
        remoteMap.forEach { (id, remoteIncome) ->
            // 跳过无效的关联
            if (!validTripIds.contains(remoteIncome.tripId)) return@forEach

            // The trip check runs before any branch, so even a remote deletion of an income whose
            // trip is not in validTripIds is dropped and the local copy stays untouched.
            val localIncome = localMap[id]

            when {
                localIncome == null -> {
                    if (!remoteIncome.isDeleted) {
                        toInsert.add(remoteIncome)
                    }
                }
                remoteIncome.isDeleted -> {
                    toDelete.add(localIncome)
                    localMap.remove(id)
                }
                localIncome.isDeleted -> {
                    localMap.remove(id)
                }
                localIncome.updatedAt < remoteIncome.updatedAt -> {
                    toUpdate.add(remoteIncome)
                    localMap.remove(id)
                }
                localIncome.updatedAt > remoteIncome.updatedAt -> {
                    conflicts.add(Conflict(localIncome, remoteIncome, resolution))
                    if (resolution == Resolution.REMOTE_WINS) {
                        toUpdate.add(remoteIncome)
                        localMap.remove(id)
                    }
                }
            }
        }

        return MergeResult(
            toInsert = toInsert,
            toUpdate = toUpdate,
            toDelete = toDelete,
            conflicts = conflicts
        )
    }

    /**
     * 支出数据合并
     * @param localExpenses 本地支出列表
     * @param remoteExpenses 远程支出列表
     * @param validTripIds 有效的行程ID集合（确保关联完整性）
     * @param resolution 冲突解决策略
     * @return 合并结果
     */
    fun mergeExpenses(
        localExpenses: List<Expense>,
        remoteExpenses: List<Expense>,
        validTripIds: Set<String>,
        resolution: Resolution = Resolution.REMOTE_WINS
    ): MergeResult<Expense> {
        val localMap = localExpenses.associateBy { it.id }.toMutableMap()
        val remoteMap = remoteExpenses.associateBy { it.id }

        val toInsert = mutableListOf<Expense>()
        val toUpdate = mutableListOf<Expense>()
        val toDelete = mutableListOf<Expense>()
        val conflicts = mutableListOf<Conflict<Expense>>()

        // Apart from the entity type this matches mergeIncomes: remote expenses whose tripId is
        // outside validTripIds are skipped before any insert, update or delete is considered.
        remoteMap.forEach { (id, remoteExpense) ->
            if (!validTripIds.contains(remoteExpense.tripId)) return@forEach

            val localExpense = localMap[id]

            when {
                localExpense == null -> {
                    if (!remoteExpense.isDeleted) {
                        toInsert.add(remoteExpense)
                    }
                }
                remoteExpense.isDeleted -> {
                    toDelete.add(localExpense)
                    localMap.remove(id)
                }
                localExpense.isDeleted -> {
                    localMap.remove(id)
                }
                localExpense.updatedAt < remoteExpense.updatedAt -> {
                    toUpdate.add(remoteExpense)
                    localMap.remove(id)
                }
                // With the default REMOTE_WINS a newer local expense is still overwritten; the
                // conflict entry then only records that this happened.
                localExpense.updatedAt > remoteExpense.updatedAt -> {
                    conflicts.add(Conflict(localExpense, remoteExpense, resolution))
                    if (resolution == Resolution.REMOTE_WINS) {
                        toUpdate.add(remoteExpense)
                        localMap.remove(id)
                    }
                }
            }
        }

        return MergeResult(
            toInsert = toInsert,
            toUpdate = toUpdate,
            toDelete = toDelete,
            conflicts = conflicts
        )
    }

    /**
     * 途径点数据合并
     * @param localStopovers 本地途径点列表
     * @param remoteStopovers 远程途径点列表
     * @param validTripIds 有效的行程ID集合（确保关联完整性）
     * @param resolution 冲突解决策略
     * @return 合并结果
     */
    fun mergeStopovers(
        localStopovers: List<Stopover>,
        remoteStopovers: List<Stopover>,
        validTripIds: Set<String>,
        resolution: Resolution = Resolution.REMOTE_WINS
    ): MergeResult<Stopover> {
        val localMap = localStopovers.associateBy { it.id }.toMutableMap()
        val remoteMap = remoteStopovers.associateBy { it.id }

        val toInsert = mutableListOf<Stopover>()
        val toUpdate = mutableListOf<Stopover>()
        val toDelete = mutableListOf<Stopover>()
        val conflicts = mutableListOf<Conflict<Stopover>>()

        // Stopovers follow the same rules, including the parent trip check, so a stopover pointing
        // at a trip that is deleted or unknown after the trip merge is neither inserted, updated
        // nor deleted.
        remoteMap.forEach { (id, remoteStopover) ->
            if (!validTripIds.contains(remoteStopover.tripId)) return@forEach

            val localStopover = localMap[id]

            when {
                localStopover == null -> {
                    if (!remoteStopover.isDeleted) {
                        toInsert.add(remoteStopover)
                    }
                }
                remoteStopover.isDeleted -> {
                    toDelete.add(localStopover)
                    localMap.remove(id)
                }
                localStopover.isDeleted -> {
                    localMap.remove(id)
                }
                localStopover.updatedAt < remoteStopover.updatedAt -> {
                    toUpdate.add(remoteStopover)
                    localMap.remove(id)
                }
                // As for the other types, a newer local stopover survives only when resolution is
                // not REMOTE_WINS.
                localStopover.updatedAt > remoteStopover.updatedAt -> {
                    conflicts.add(Conflict(localStopover, remoteStopover, resolution))
                    if (resolution == Resolution.REMOTE_WINS) {
                        toUpdate.add(remoteStopover)
                        localMap.remove(id)
                    }
                }
            }
        }

        return MergeResult(
            toInsert = toInsert,
            toUpdate = toUpdate,
            toDelete = toDelete,
            conflicts = conflicts
        )
    }

    /**
     * 完整的数据合并（处理所有数据类型）
     * @param localTrips 本地行程
     * @param localIncomes 本地收入
     * @param localExpenses 本地支出
     * @param localStopovers 本地途径点
     * @param remoteTrips 远程行程
     * @param remoteIncomes 远程收入
     * @param remoteExpenses 远程支出
     * @param remoteStopovers 远程途径点
     * @param resolution 冲突解决策略
     * @return 所有数据的合并结果
     */
    fun mergeAll(
        localTrips: List<Trip>,
        localIncomes: List<Income>,
        localExpenses: List<Expense>,
        localStopovers: List<Stopover>,
        remoteTrips: List<Trip>,
        remoteIncomes: List<Income>,
        remoteExpenses: List<Expense>,
        remoteStopovers: List<Stopover>,
        resolution: Resolution = Resolution.REMOTE_WINS
    ): AllDataMergeResult {
        // 首先合并行程
        val tripResult = mergeTrips(localTrips, remoteTrips, resolution)

        // 获取所有有效的行程 ID（包括要插入和要更新的）
        val validTripIds = mutableSetOf<String>()
        // The valid set is the union of trips the caller will insert or update and local trips
        // that stay alive. Example: local trips A (live) and B (deleted), remote A deleted and C
        // new; toDelete then holds A and toInsert holds C, so only C is valid and any children of
        // A or B are ignored.
        validTripIds.addAll(tripResult.toInsert.map { it.id })
        validTripIds.addAll(tripResult.toUpdate.map { it.id })
        // A local trip kept because it was newer under LOCAL_WINS or MERGE, or because both
        // timestamps matched, is still included here, since it is live and not queued for
        // deletion.
        localTrips.forEach { trip ->
            if (!trip.isDeleted && trip.id !in tripResult.toDelete.map { it.id }) {
                validTripIds.add(trip.id)
            }
        }

        // 然后合并关联数据
        val incomeResult = mergeIncomes(localIncomes, remoteIncomes, validTripIds, resolution)
        // The three child merges do not depend on each other; they share only validTripIds and the
        // resolution.
        val expenseResult = mergeExpenses(localExpenses, remoteExpenses, validTripIds, resolution)
        val stopoverResult = mergeStopovers(localStopovers, remoteStopovers, validTripIds, resolution)

        // The four results are returned unchanged; combined flags and totals are computed from
        // them on each access.
        return AllDataMergeResult(
            tripResult = tripResult,
            incomeResult = incomeResult,
            expenseResult = expenseResult,
            stopoverResult = stopoverResult
        )
    }

    /**
     * 所有数据合并结果
     */
    data class AllDataMergeResult(
        val tripResult: MergeResult<Trip>,
        val incomeResult: MergeResult<Income>,
        val expenseResult: MergeResult<Expense>,
        val stopoverResult: MergeResult<Stopover>
    ) {
        /** 是否有任何变更 */
        val hasAnyChanges: Boolean
            get() = tripResult.hasChanges || incomeResult.hasChanges ||
                    expenseResult.hasChanges || stopoverResult.hasChanges

        /** 是否有任何冲突 */
        val hasAnyConflicts: Boolean
            get() = tripResult.hasConflicts || incomeResult.hasConflicts ||
                    expenseResult.hasConflicts || stopoverResult.hasConflicts

        /** 总变更数 */
        val totalChanges: Int
            get() = tripResult.totalChanges + incomeResult.totalChanges +
                    expenseResult.totalChanges + stopoverResult.totalChanges

        /** 获取合并摘要 */
        fun getSummary(): String {
            // The header line is always written; a section follows only for a type whose result
            // has changes. Example: two new trips and one updated expense give the header plus a
            // trip line with 新增2, 更新0, 删除0 and an expense line with 新增0, 更新1, 删除0.
            return buildString {
                appendLine("数据合并结果:")
                if (tripResult.hasChanges) {
                    appendLine("  行程: 新增${tripResult.toInsert.size}, 更新${tripResult.toUpdate.size}, 删除${tripResult.toDelete.size}")
                }
                if (incomeResult.hasChanges) {
                    appendLine("  收入: 新增${incomeResult.toInsert.size}, 更新${incomeResult.toUpdate.size}, 删除${incomeResult.toDelete.size}")
                }
                if (expenseResult.hasChanges) {
                    appendLine("  支出: 新增${expenseResult.toInsert.size}, 更新${expenseResult.toUpdate.size}, 删除${expenseResult.toDelete.size}")
                }
                if (stopoverResult.hasChanges) {
                    appendLine("  途径点: 新增${stopoverResult.toInsert.size}, 更新${stopoverResult.toUpdate.size}, 删除${stopoverResult.toDelete.size}")
                }
                // The conflict line sums conflicts across all four types and can appear even when
                // no type has changes, which happens when every conflict kept the local version.
                if (hasAnyConflicts) {
                    val totalConflicts = tripResult.conflicts.size + incomeResult.conflicts.size +
                            expenseResult.conflicts.size + stopoverResult.conflicts.size
                    appendLine("  冲突: ${totalConflicts}条")
                }
            }
        }
    }
}
