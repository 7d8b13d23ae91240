package com.example.mydaba.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * 行程。表结构与 MIGRATION_1_2 建立的 trips 表一致。
 */
@Entity(tableName = "trips", indices = [Index("user_id")])
data class Trip(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    @SerializedName("user_id") @ColumnInfo(name = "user_id", defaultValue = "''") val userId: String = "",
    val departure: String = "",
    val destination: String = "",
    @SerializedName("start_time") @ColumnInfo(name = "start_time") val startTime: Long = System.currentTimeMillis(),
    @SerializedName("end_time") @ColumnInfo(name = "end_time") val endTime: Long? = null,
    @ColumnInfo(defaultValue = "0") val distance: Double = 0.0,
    @ColumnInfo(defaultValue = "0") val passengers: Int = 0,
    @ColumnInfo(defaultValue = "''") val notes: String = "",
    @SerializedName("cloud_id") @ColumnInfo(name = "cloud_id") val cloudId: String? = null,
    @SerializedName("is_synced") @ColumnInfo(name = "is_synced", defaultValue = "0") val isSynced: Boolean = false,
    @SerializedName("last_modified") @ColumnInfo(name = "last_modified", defaultValue = "0") val updatedAt: Long = System.currentTimeMillis(),
    @SerializedName("is_deleted") @ColumnInfo(name = "is_deleted", defaultValue = "0") val isDeleted: Boolean = false
)
