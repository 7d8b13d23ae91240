/*
 * A Room relation that loads one trip with every income, expense and stopover row whose trip_id
 * equals the trip's id, soft-deleted rows included. The totals are computed from those lists each
 * time they are read.
 */
package com.example.mydaba.data.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * 行程及其收入、支出和经停点，附带合计。
 */
data class TripWithDetails(
    @Embedded val trip: Trip,
    @Relation(parentColumn = "id", entityColumn = "trip_id") val incomes: List<Income> = emptyList(),
    @Relation(parentColumn = "id", entityColumn = "trip_id") val expenses: List<Expense> = emptyList(),
    @Relation(parentColumn = "id", entityColumn = "trip_id") val stopovers: List<Stopover> = emptyList()
) {
    // 软删除的记录不计入合计
    val totalIncome: Double get() = incomes.filter { !it.isDeleted }.sumOf { it.amount }
    /**
     * Example: incomes 100 and 50 (the 50 soft-deleted) with one 30 expense give totalIncome 100
     * and totalExpense 30.
     */
    val totalExpense: Double get() = expenses.filter { !it.isDeleted }.sumOf { it.amount }
    /**
     * Continuing that example, netProfit is 70; a trip with no live rows gives 0.0.
     */
    val netProfit: Double get() = totalIncome - totalExpense
}
