/*
 * Defines the Room database for trips, expenses, incomes and stopovers, shares one instance of it
 * per process, and upgrades schema version 1 to 2. Callers get the database from
 * getDatabase(context) and then reach the tables through the four DAO accessors. The built
 * instance is cached in a volatile companion field, so later calls return it without taking the
 * lock, and clearInstance drops that cache. The migration rebuilds each table with text keys and
 * copies the rows across, handling trips first because the other three tables reference trips(id).
 */
package com.example.mydaba.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.mydaba.data.dao.ExpenseDao
import com.example.mydaba.data.dao.IncomeDao
import com.example.mydaba.data.dao.StopoverDao
import com.example.mydaba.data.dao.TripDao
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip

/**
 * Room Database for MyDaba
 *
 * v2: Changed from integer IDs to String IDs
 */
@Database(
    entities = [Trip::class, Expense::class, Income::class, Stopover::class],
    version = 2,
    exportSchema = false
)
/**
 * Room generates the concrete subclass at build time, so the DAO accessors are abstract and only
 * declare which DAO each table uses.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun tripDao(): TripDao
    abstract fun expenseDao(): ExpenseDao
    abstract fun incomeDao(): IncomeDao
    abstract fun stopoverDao(): StopoverDao

    companion object {
        /**
         * Volatile makes an instance written by one thread visible to threads that read INSTANCE
         * on the fast path without entering the synchronized block.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Returns the cached instance if one is set; otherwise it builds one while locked on the
         * companion object. The application context is passed so the database never keeps an
         * Activity alive. If the build throws, the error is printed and rethrown, and INSTANCE
         * stays null, so the next call tries again.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                try {
                    // The database file is named "mydaba_database". A device still on version 1 is
                    // upgraded through MIGRATION_1_2. Any version with no registered migration
                    // path makes Room throw, because no destructive fallback is configured.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "mydaba_database"
                    )
                        .addMigrations(MIGRATION_1_2)
                        .build()
                    // Stored before returning so that later calls take the lock-free path.
                    INSTANCE = instance
                    println("AppDatabase initialized successfully")
                    instance
                } catch (e: Exception) {
                    println("Error initializing AppDatabase: ${e.message}")
                    e.printStackTrace()
                    // Rethrown so the caller sees the failure instead of getting a null database.
                    throw e
                }
            }
        }

        /**
         * Clear the database instance
         */
        fun clearInstance() {
            // Only drops the cached reference and does not close the database, so the next
            // getDatabase call builds a new instance.
            INSTANCE = null
            println("AppDatabase instance cleared")
        }

        /**
         * Check if database is initialized
         */
        fun isInitialized(): Boolean = INSTANCE != null
    }
}

/**
 * Migration from v1 (integer IDs) to v2 (String IDs)
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    // Each table goes through the same sequence: create a _new table, copy the rows, drop the old
    // table, rename the new one, then recreate its index. Trips comes first so that trips(id)
    // already holds text keys when the child tables with foreign keys are rebuilt.
    override fun migrate(database: SupportSQLiteDatabase) {
        // Create new tables with String IDs
        database.execSQL("""
            CREATE TABLE trips_new (
                id TEXT PRIMARY KEY NOT NULL,
                user_id TEXT NOT NULL DEFAULT '',
                departure TEXT NOT NULL,
                destination TEXT NOT NULL,
                start_time INTEGER NOT NULL,
                end_time INTEGER,
                distance REAL NOT NULL DEFAULT 0,
                passengers INTEGER NOT NULL DEFAULT 0,
                notes TEXT NOT NULL DEFAULT '',
                cloud_id TEXT,
                is_synced INTEGER NOT NULL DEFAULT 0,
                last_modified INTEGER NOT NULL DEFAULT 0,
                is_deleted INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())

        // Integer ids become text through CAST, so 42 becomes '42'. user_id is filled with '' and
        // cloud_id is left NULL. is_synced is set to 0, so every migrated row counts as pending
        // sync. last_modified is the migration time in milliseconds: strftime gives seconds, so
        // 1000 s becomes 1000000. The DAOs match user_id = :userId, so they do not return these
        // rows for a non-empty userId while user_id stays ''.
        database.execSQL("""
            INSERT INTO trips_new (id, user_id, departure, destination, start_time, end_time,
                                  distance, passengers, notes, is_synced, last_modified, is_deleted)
            SELECT CAST(id AS TEXT), '', departure, destination, start_time, end_time,
                   distance, passengers, notes, 0, strftime('%s', 'now') * 1000, 0
            FROM trips
        """.trimIndent())

        // The old table must be dropped first so that its name is free for the rename.
        database.execSQL("DROP TABLE trips")
        database.execSQL("ALTER TABLE trips_new RENAME TO trips")
        database.execSQL("CREATE INDEX IF NOT EXISTS index_trips_user_id ON trips(user_id)")

        // Incomes
        database.execSQL("""
            CREATE TABLE incomes_new (
                id TEXT PRIMARY KEY NOT NULL,
                user_id TEXT NOT NULL DEFAULT '',
                trip_id TEXT NOT NULL,
                amount REAL NOT NULL,
                category TEXT NOT NULL,
                date INTEGER NOT NULL,
                notes TEXT NOT NULL DEFAULT '',
                cloud_id TEXT,
                is_synced INTEGER NOT NULL DEFAULT 0,
                last_modified INTEGER NOT NULL DEFAULT 0,
                is_deleted INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY(trip_id) REFERENCES trips(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // trip_id is cast the same way as trips.id, so an income that pointed at trip 7 now holds
        // '7' and still matches the parent row's text key.
        database.execSQL("""
            INSERT INTO incomes_new (id, user_id, trip_id, amount, category, date, notes,
                                   is_synced, last_modified, is_deleted)
            SELECT CAST(id AS TEXT), '', CAST(trip_id AS TEXT), amount, category, date, notes,
                   0, strftime('%s', 'now') * 1000, 0
            FROM incomes
        """.trimIndent())

        database.execSQL("DROP TABLE incomes")
        database.execSQL("ALTER TABLE incomes_new RENAME TO incomes")
        // The index on trip_id serves the per-trip queries and the cascade lookups when a trip row
        // is deleted.
        database.execSQL("CREATE INDEX IF NOT EXISTS index_incomes_trip_id ON incomes(trip_id)")

        // Expenses
        database.execSQL("""
            CREATE TABLE expenses_new (
                id TEXT PRIMARY KEY NOT NULL,
                user_id TEXT NOT NULL DEFAULT '',
                trip_id TEXT NOT NULL,
                amount REAL NOT NULL,
                category TEXT NOT NULL,
                date INTEGER NOT NULL,
                notes TEXT NOT NULL DEFAULT '',
                cloud_id TEXT,
                is_synced INTEGER NOT NULL DEFAULT 0,
                last_modified INTEGER NOT NULL DEFAULT 0,
                is_deleted INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY(trip_id) REFERENCES trips(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // Same copy as for incomes: the ids and trip_id are cast to text, and every row is marked
        // unsynced with the migration time as last_modified.
        database.execSQL("""
            INSERT INTO expenses_new (id, user_id, trip_id, amount, category, date, notes,
                                    is_synced, last_modified, is_deleted)
            SELECT CAST(id AS TEXT), '', CAST(trip_id AS TEXT), amount, category, date, notes,
                   0, strftime('%s', 'now') * 1000, 0
            FROM expenses
        """.trimIndent())

        database.execSQL("DROP TABLE expenses")
        database.execSQL("ALTER TABLE expenses_new RENAME TO expenses")
        database.execSQL("CREATE INDEX IF NOT EXISTS index_expenses_trip_id ON expenses(trip_id)")

        // Stopovers
        database.execSQL("""
            CREATE TABLE stopovers_new (
                id TEXT PRIMARY KEY NOT NULL,
                user_id TEXT NOT NULL DEFAULT '',
                trip_id TEXT NOT NULL,
                location TEXT NOT NULL,
                stop_time INTEGER NOT NULL,
                sequence INTEGER NOT NULL DEFAULT 0,
                notes TEXT NOT NULL DEFAULT '',
                cloud_id TEXT,
                is_synced INTEGER NOT NULL DEFAULT 0,
                last_modified INTEGER NOT NULL DEFAULT 0,
                is_deleted INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY(trip_id) REFERENCES trips(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // Stopover rows keep their existing sequence values. The other columns are converted in
        // the same way as for incomes and expenses.
        database.execSQL("""
            INSERT INTO stopovers_new (id, user_id, trip_id, location, stop_time, sequence, notes,
                                     is_synced, last_modified, is_deleted)
            SELECT CAST(id AS TEXT), '', CAST(trip_id AS TEXT), location, stop_time, sequence, notes,
                   0, strftime('%s', 'now') * 1000, 0
            FROM stopovers
        """.trimIndent())

        database.execSQL("DROP TABLE stopovers")
        database.execSQL("ALTER TABLE stopovers_new RENAME TO stopovers")
        // Runs last, after stopovers_new has been renamed, so the index is created on the final
        // table.
        database.execSQL("CREATE INDEX IF NOT EXISTS index_stopovers_trip_id ON stopovers(trip_id)")
    }
}
