/*
 * Defines the Room row and the Gson JSON shape of one income of a trip, with the same columns,
 * keys, foreign key and sync fields as an expense. Rows marked is_deleted stay in the table and
 * are left out of the totals in TripWithDetails.
 */
package com.example.mydaba.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * 行程的一笔收入。表结构与 MIGRATION_1_2 建立的 incomes 表一致，随行程级联删除。
 */
@Entity(
    tableName = "incomes",
    foreignKeys = [ForeignKey(entity = Trip::class, parentColumns = ["id"], childColumns = ["trip_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("trip_id")]
)
/**
 * The SQL defaults in defaultValue fill rows written by SQL that skips those columns. The Kotlin
 * defaults apply only to objects built in code or by Gson, where date and updatedAt take the
 * current epoch milliseconds at construction.
 */
data class Income(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    @SerializedName("user_id") @ColumnInfo(name = "user_id", defaultValue = "''") val userId: String = "",
    @SerializedName("trip_id") @ColumnInfo(name = "trip_id") val tripId: String = "",
    val amount: Double = 0.0,
    val category: String = "",
    val date: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "''") val notes: String = "",
    @SerializedName("cloud_id") @ColumnInfo(name = "cloud_id") val cloudId: String? = null,
    @SerializedName("is_synced") @ColumnInfo(name = "is_synced", defaultValue = "0") val isSynced: Boolean = false,
    @SerializedName("last_modified") @ColumnInfo(name = "last_modified", defaultValue = "0") val updatedAt: Long = System.currentTimeMillis(),
    @SerializedName("is_deleted") @ColumnInfo(name = "is_deleted", defaultValue = "0") val isDeleted: Boolean = false
)
