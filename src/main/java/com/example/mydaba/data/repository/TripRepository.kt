/*
 * Passes trip reads and writes through to the TripDao, with userId limiting every read and every
 * bulk delete to one user. Trips can be read as bare Trip rows or as TripWithDetails, either all
 * of them or within a start and end time. Each form comes as a Flow stream, and a single trip can
 * be read by id through a suspend call. Bulk insertAll and deleteAll sit beside the single-row
 * writes. updateSyncStatus builds on getTripById and update to record a sync result.
 */
package com.example.mydaba.data.repository

import com.example.mydaba.data.dao.TripDao
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import kotlinx.coroutines.flow.Flow

class TripRepository(private val tripDao: TripDao) {

    fun getAllTrips(userId: String): Flow<List<Trip>> = tripDao.getAllTrips(userId)

    suspend fun getTripById(id: String, userId: String): Trip? = tripDao.getTripById(id, userId)

    /**
     * Returns null when no trip matches both the id and the userId.
     */
    suspend fun getTripWithDetails(id: String, userId: String): TripWithDetails? =
        tripDao.getTripWithDetails(id, userId)

    fun getAllTripsWithDetails(userId: String): Flow<List<TripWithDetails>> =
        tripDao.getAllTripsWithDetails(userId)

    fun getTripsByDateRange(startTime: Long, endTime: Long, userId: String): Flow<List<Trip>> {
        return tripDao.getTripsByDateRange(startTime, endTime, userId)
    }

    fun getTripsWithDetailsByDateRange(
        startTime: Long,
        endTime: Long,
        userId: String
    ): Flow<List<TripWithDetails>> = tripDao.getTripsWithDetailsByDateRange(startTime, endTime, userId)

    suspend fun insert(trip: Trip) {
        tripDao.insert(trip)
    }

    suspend fun update(trip: Trip) {
        tripDao.update(trip)
    }

    suspend fun delete(trip: Trip) {
        tripDao.delete(trip)
    }

    /**
     * Deletes only the trips the DAO files under this userId, not the whole table.
     */
    suspend fun deleteAll(userId: String) {
        tripDao.deleteAll(userId)
    }

    /**
     * The whole list goes to the DAO in one call, and no userId is checked here.
     */
    suspend fun insertAll(trips: List<Trip>) {
        tripDao.insertAll(trips)
    }

    suspend fun deleteByTripId(tripId: String, userId: String) {
        tripDao.deleteByTripId(tripId, userId)
    }

    // Sync methods
    suspend fun getPendingSync(userId: String): List<Trip> = tripDao.getPendingSync(userId)

    /**
     * Fetches the trip through getTripById and stores a copy with the new sync flag and cloudId
     * through update. Nothing happens if the trip is absent. An omitted cloudId is saved as null.
     */
    suspend fun updateSyncStatus(id: String, isSynced: Boolean, cloudId: String? = null, userId: String) {
        val trip = getTripById(id, userId)
        trip?.let {
            update(it.copy(isSynced = isSynced, cloudId = cloudId))
        }
    }
}
