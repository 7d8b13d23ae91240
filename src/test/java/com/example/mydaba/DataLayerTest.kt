/*
 * Checks the app's data layer under Robolectric. It opens a hand-built version 1 database file
 * that must upgrade and read back with its totals, and checks how the DAOs filter and sum
 * soft-deleted rows. It also covers a local backup and restore round trip with its error messages,
 * the CSV export's row layout, and the trip merge rules. Each test begins in setUp, which drops
 * the database singleton and initialises UserManager, so AppDatabase.getDatabase opens the file
 * afresh and UserManager.getUserId can be called.
 */
package com.example.mydaba

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.data.entity.TripWithDetails
import com.example.mydaba.supabase.UserManager
import com.example.mydaba.utils.BackupResult
import com.example.mydaba.utils.BackupUtil
import com.example.mydaba.utils.DataMergeUtil
import com.example.mydaba.utils.DataMergeUtil.Resolution
import com.example.mydaba.utils.ExportUtils
import com.example.mydaba.utils.RestoreResult
import com.example.mydaba.utils.RestoreStats
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies an Android context and SQLite on the JVM, so the database, backup files and
 * CSV exports are written under the test application's directories.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Drops the database singleton so the next getDatabase call opens the file again; the
        // migration test relies on this, since it writes the file before the first open.
        AppDatabase.clearInstance()
        // Initialised before any test asks UserManager.getUserId for the current user's id.
        UserManager.init(context)
    }

    @Test
    fun version1FileMigratesAndTripsReadBackWithTotals() {
        // The file the test expects AppDatabase to open; its parent directory may not exist yet in
        // a fresh run, so it is created first.
        val file = context.getDatabasePath("mydaba_database").apply { parentFile?.mkdirs() }
        // Builds the version 1 schema by hand, with integer ids and no user or soft-delete
        // columns, so the upgrade runs on existing rows.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY NOT NULL, departure TEXT NOT NULL, destination TEXT NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER, distance REAL NOT NULL, passengers INTEGER NOT NULL, notes TEXT NOT NULL)")
            for (table in listOf("incomes", "expenses")) {
                db.execSQL("CREATE TABLE $table (id INTEGER PRIMARY KEY NOT NULL, trip_id INTEGER NOT NULL, amount REAL NOT NULL, category TEXT NOT NULL, date INTEGER NOT NULL, notes TEXT NOT NULL)")
            }
            db.execSQL("CREATE TABLE stopovers (id INTEGER PRIMARY KEY NOT NULL, trip_id INTEGER NOT NULL, location TEXT NOT NULL, stop_time INTEGER NOT NULL, sequence INTEGER NOT NULL, notes TEXT NOT NULL)")
            db.execSQL("INSERT INTO trips VALUES (7, '上海', '杭州', 1000, NULL, 180.5, 30, '')")
            db.execSQL("INSERT INTO incomes VALUES (1, 7, 300.0, '车费', 1000, ''), (2, 7, 200.0, '包车', 1000, '')")
            db.execSQL("INSERT INTO expenses VALUES (1, 7, 120.0, '油费', 1000, '')")
            db.execSQL("INSERT INTO stopovers VALUES (1, 7, '嘉兴', 1500, 1, '')")
            // Sets SQLite's user_version, read as the schema version, so opening the file below
            // upgrades it from 1 instead of treating it as new.
            db.version = 1
        }
        val database = AppDatabase.getDatabase(context)
        runBlocking {
            // Upgraded rows are found by the old integer id as the string "7" and an empty user
            // id; totals are 300 + 200 = 500 income, 120 expense, 500 − 120 = 380 net.
            val migrated = database.tripDao().getTripWithDetails("7", "")!!
            assertEquals(listOf(500.0, 120.0, 380.0), listOf(migrated.totalIncome, migrated.totalExpense, migrated.netProfit))
            assertEquals("嘉兴", migrated.stopovers.single().location)

            // Rows written through the current DAOs after the upgrade, under user "u", linked to
            // the trip only by tripId "t2".
            database.tripDao().insert(Trip(id = "t2", userId = "u", departure = "A", destination = "B"))
            database.incomeDao().insert(Income(tripId = "t2", userId = "u", amount = 50.0, category = "车费"))
            database.expenseDao().insert(Expense(tripId = "t2", userId = "u", amount = 80.0, category = "油费"))
            database.stopoverDao().insert(Stopover(tripId = "t2", userId = "u", location = "C"))
            // A soft-deleted income is neither listed nor summed.
            database.incomeDao().insert(Income(tripId = "t2", userId = "u", amount = 70.0, category = "车费", isDeleted = true))
            assertEquals(listOf(50.0), database.incomeDao().getIncomesByTrip("t2", "u").first().map { it.amount })
            // The range 0 to Long.MAX_VALUE takes in every date, so only the soft-delete filter
            // can leave out the 70.0 income.
            assertEquals(50.0, database.incomeDao().getTotalIncomeByDateRange(0, Long.MAX_VALUE, "u")!!, 0.0)
            val stored = database.tripDao().getAllTripsWithDetails("u").first().single()
            // 50 income minus 80 expense gives −30, so the deleted 70 is left out of the trip's
            // totals as well.
            assertEquals(-30.0, stored.netProfit, 0.0)
            assertEquals(1, stored.stopovers.size)
        }
    }

    @Test
    fun backupRestoresTheBackedUpData() = runBlocking {
        // Rows use the current user's id, the same one getAllTripsWithDetails is asked for after
        // the restore.
        val userId = UserManager.getUserId()
        val db = AppDatabase.getDatabase(context)
        db.tripDao().insert(Trip(id = "t1", userId = userId, departure = "上海", destination = "杭州"))
        db.incomeDao().insert(Income(id = "i1", tripId = "t1", userId = userId, amount = 100.0, category = "车费"))
        // Backs up t1 and its income to the default local backup file.
        assertTrue((BackupUtil.createLocalBackup(context) as BackupResult.Success).file.exists())

        // Changes the data after the backup: t1 is removed and t9 added, so the restored state can
        // be told apart from the current one.
        db.tripDao().deleteAll(userId)
        db.tripDao().insert(Trip(id = "t9", userId = userId, departure = "北京", destination = "天津"))
        val restored = BackupUtil.restoreFromLocalBackup(context) as RestoreResult.Success

        // One trip and one income, nothing else, matching what was backed up.
        assertEquals(RestoreStats(1, 1, 0, 0), restored.stats)
        val trips = db.tripDao().getAllTripsWithDetails(userId).first()
        // t9, written after the backup, is gone: the restore leaves exactly the backed-up trips
        // rather than merging them with the current ones.
        assertEquals(listOf("t1"), trips.map { it.trip.id })
        assertEquals(100.0, trips.single().totalIncome, 0.0)
    }

    @Test
    fun restoreRefusesAMissingOrEmptyBackup() = runBlocking {
        // An explicit path that was never written yields the not-found message.
        val missing = BackupUtil.restoreFromLocalBackup(context, File(context.filesDir, "none.json"))
        assertEquals("未找到备份文件", (missing as RestoreResult.Error).message)
        // With nothing inserted in this test, the backup written to the default location holds no
        // rows, and restoring it returns the corrupt-or-incompatible message.
        BackupUtil.createLocalBackup(context)
        val empty = BackupUtil.restoreFromLocalBackup(context)
        assertEquals("备份数据损坏或版本不兼容", (empty as RestoreResult.Error).message)
    }

    @Test
    fun csvExportWritesOneRowPerDetailIndexAndTotalsOnce() {
        // One trip with two incomes and one expense (150 income, 30 expense, 120 net); the second
        // trip has no details at all.
        val trip = TripWithDetails(
            Trip(id = "t1", departure = "上海", destination = "杭州", passengers = 2),
            incomes = listOf(Income(amount = 100.0, category = "车费"), Income(amount = 50.0, category = "包车")),
            expenses = listOf(Expense(amount = 30.0, category = "油费"))
        )
        val empty = TripWithDetails(Trip(departure = "北京", destination = "天津"))

        val all = ExportUtils.exportAllDataToCSV(context, listOf(trip, empty)).readLines()
        // A header, one row per detail index of the first trip (two, since it has two incomes and
        // one expense), and one row for the empty trip.
        assertEquals(4, all.size)
        // The byte order mark lets spreadsheet programs read the file as UTF-8, so the Chinese
        // text shows correctly.
        assertTrue(all[0].startsWith("\uFEFF出发地,目的地"))
        // Text fields are quoted; the first row of a trip ends with its totals 150.0, 30.0 and
        // 120.0.
        assertTrue(all[1].startsWith("\"上海\",\"杭州\"") && all[1].endsWith(",150.0,30.0,120.0"))
        // The second row holds income index 1, and its totals are left blank, so totals appear
        // once per trip.
        assertTrue(all[2].contains("50.0,\"包车\"") && all[2].endsWith(",,"))
        // A trip with no details still gets one row, with zero totals.
        assertTrue(all[3].startsWith("\"北京\"") && all[3].endsWith(",0.0,0.0,0.0"))

        val one = ExportUtils.exportTripDataToCSV(context, trip)
        // The single-trip file name carries the trip id.
        assertTrue(one.name.contains("行程t1"))
        // The header plus the trip's two detail rows.
        assertEquals(3, one.readLines().size)
    }

    @Test
    fun mergeRulesFollowTheChosenResolution() {
        // Conflicts are decided by updatedAt: local at 2000, one remote copy newer at 3000 and one
        // older at 1000.
        val local = Trip(id = "a", departure = "本地", updatedAt = 2000)
        val remoteNewer = local.copy(departure = "云端", updatedAt = 3000)
        val remoteOlder = local.copy(departure = "云端", updatedAt = 1000)

        // Newer wins whatever the rule
        assertEquals(listOf(remoteNewer), DataMergeUtil.mergeTrips(listOf(local), listOf(remoteNewer), Resolution.LOCAL_WINS).toUpdate)
        // A newer local row is a conflict: kept under LOCAL_WINS, replaced under REMOTE_WINS
        val kept = DataMergeUtil.mergeTrips(listOf(local), listOf(remoteOlder), Resolution.LOCAL_WINS)
        // A remote row older than the local one is not applied under LOCAL_WINS and is reported as
        // one conflict.
        assertTrue(kept.toUpdate.isEmpty() && kept.conflicts.size == 1)
        assertEquals(listOf(remoteOlder), DataMergeUtil.mergeTrips(listOf(local), listOf(remoteOlder), Resolution.REMOTE_WINS).toUpdate)

        // Remote-only rows are inserted, remote tombstones delete, children of unknown trips are skipped
        val all = DataMergeUtil.mergeAll(
            listOf(local), emptyList(), emptyList(), emptyList(),
            listOf(local.copy(isDeleted = true), Trip(id = "b")),
            listOf(Income(id = "i1", tripId = "b"), Income(id = "i2", tripId = "zz")), emptyList(), emptyList()
        )
        // The remote copy of a carries isDeleted with the same updatedAt of 2000 and still lands
        // on the delete list.
        assertEquals(listOf("a"), all.tripResult.toDelete.map { it.id })
        assertEquals(listOf("b"), all.tripResult.toInsert.map { it.id })
        // i1 hangs off the inserted remote trip b; i2 points at trip zz, known on neither side,
        // and is skipped.
        assertEquals(listOf("i1"), all.incomeResult.toInsert.map { it.id })
    }
}
