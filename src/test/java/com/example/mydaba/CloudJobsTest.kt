/*
 * Calls the app's account, sync, merge and update code directly, without UI, against StubServer
 * under Robolectric. Before each test, setUp reads StubServer.url, clears the database singleton,
 * and initialises UserManager and SyncQueueManager with an emptied queue. The tests sign a new
 * user up through AuthViewModel, act through view models or utility objects, and poll with
 * awaitMain. They then compare the local database with the rows read back from the server over
 * REST. Two tests stop StubServer partway through and restart it in a finally block, so the tests
 * after them find it running.
 */
package com.example.mydaba

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Stopover
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.service.DownloadService
import com.example.mydaba.supabase.AutoSyncManager
import com.example.mydaba.supabase.RestClient
import com.example.mydaba.supabase.SyncQueueManager
import com.example.mydaba.supabase.SyncStateManager
import com.example.mydaba.supabase.UserInfo
import com.example.mydaba.supabase.UserManager
import com.example.mydaba.supabase.VersionCheckService
import com.example.mydaba.supabase.VersionCheckService.VersionCheckResult
import com.example.mydaba.utils.BackupUtil
import com.example.mydaba.utils.DataMergeUtil.Resolution
import com.example.mydaba.utils.RestoreResult
import com.example.mydaba.viewmodel.AuthState
import com.example.mydaba.viewmodel.AuthViewModel
import com.example.mydaba.viewmodel.ExpenseViewModel
import com.example.mydaba.viewmodel.IncomeViewModel
import com.example.mydaba.viewmodel.StopoverViewModel
import com.example.mydaba.viewmodel.TripViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The sign-in, sync, merge and update jobs against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(app)

    @Before
    fun setUp() {
        StubServer.url
        AppDatabase.clearInstance()
        UserManager.init(app)
        SyncQueueManager.init(app)
        // Clearing after init drops any tasks an earlier test left, so the pending counts below
        // count only this test's tasks.
        SyncQueueManager.clearQueue()
    }

    /**
     * nanoTime gives each call a new address, so sign-ups do not collide with the accounts of
     * earlier tests.
     */
    private fun newEmail() = "u${System.nanoTime()}@example.com"

    private fun signUp(auth: AuthViewModel = AuthViewModel(app), email: String = newEmail()): String {
        auth.signUpWithEmail(email, "secret1", "小王")
        // Waits until the view model reports SignedIn; only then is UserManager's user id read.
        awaitMain { auth.authState.value == AuthState.SignedIn }
        return UserManager.getUserId()
    }

    /**
     * The filter is a PostgREST-style query string such as user_id=eq.X, and the response body is
     * parsed as a JSON array of rows.
     */
    private fun serverRows(table: String, filter: String) = JSONArray(stubRequest("GET", "/rest/v1/$table?$filter"))

    @Test
    fun signUpThenLogInAndWrongPasswordIsRefused() {
        val auth = AuthViewModel(app)
        val email = newEmail()
        val log = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is captured during sign-up so the log can then be searched for the
        // refresh token.
        System.setOut(PrintStream(log, true))
        try {
            signUp(auth, email)
        } finally {
            System.setOut(stdout)
        }
        // The session's tokens stay out of the log.
        assertFalse(log.toString().contains(UserManager.getRefreshToken()!!))
        assertEquals(email, UserManager.getUserEmail())
        auth.signOut()

        // A refused password must produce an Error state carrying the server's message and leave
        // no user signed in.
        auth.signInWithEmail(email, "wrong-password")
        awaitMain { auth.authState.value is AuthState.Error }
        assertEquals("Invalid login credentials", auth.error.value)
        assertFalse(UserManager.isLoggedIn)

        System.setOut(PrintStream(log, true))
        try {
            auth.signInWithEmail(email, "secret1")
            awaitMain { auth.authState.value == AuthState.SignedIn }
        } finally {
            System.setOut(stdout)
        }
        assertFalse(log.toString().contains(UserManager.getRefreshToken()!!))
        assertEquals(email, auth.currentUser.value?.email)

        // An address without an @ is expected to be refused with the app's own message.
        auth.signInWithEmail("no-at-sign", "secret1")
        awaitMain { auth.authState.value is AuthState.Error }
        assertEquals("邮箱格式无效", auth.error.value)
    }

    @Test
    fun expiredTokenIsRefreshedBeforeARestCall() {
        val userId = signUp()
        val oldToken = UserManager.getAccessToken()!!
        // The session is stored again with 0 as its last argument; after one REST call the access
        // token must have changed and no longer count as expired.
        UserManager.setUser(UserInfo(userId, UserManager.getUserEmail()), oldToken, UserManager.getRefreshToken()!!, 0)

        runBlocking { RestClient.get("trips?user_id=eq.$userId") }

        assertNotEquals(oldToken, UserManager.getAccessToken())
        assertFalse(UserManager.isTokenExpired())
    }

    @Test
    fun tripWithDetailsIsUploadedUpdatedAndDeleted() {
        val userId = signUp()
        val trips = TripViewModel(app)
        val trip = Trip(departure = "上海", destination = "杭州")
        // insert returns a Job, and waiting for it ensures the trip row exists before its children
        // are added.
        val inserted = trips.insert(trip)
        awaitMain { inserted.isCompleted }
        val jobs = listOf(
            IncomeViewModel(app).insert(Income(tripId = trip.id, amount = 100.0, category = "车费")),
            ExpenseViewModel(app).insert(Expense(tripId = trip.id, amount = 30.0, category = "油费")),
            StopoverViewModel(app).insert(Stopover(tripId = trip.id, location = "嘉兴"))
        )
        awaitMain { jobs.all { it.isCompleted } }
        // Uploads finish asynchronously, so this polls until each of the four tables holds exactly
        // one row for the user.
        awaitMain { listOf("trips", "incomes", "expenses", "stopovers").all { serverRows(it, "user_id=eq.$userId").length() == 1 } }
        val stored = runBlocking { db.tripDao().getTripWithDetails(trip.id, userId)!! }
        // Once uploaded, the local trip, income and stopover rows must carry isSynced.
        assertTrue(stored.trip.isSynced && stored.incomes.single().isSynced && stored.stopovers.single().isSynced)

        trips.update(stored.trip.copy(destination = "苏州"))
        // The update must reach the server as a changed destination, and the delete must then
        // remove the row there.
        awaitMain { serverRows("trips", "id=eq.${trip.id}").getJSONObject(0).getString("destination") == "苏州" }
        trips.delete(stored.trip)
        awaitMain { serverRows("trips", "id=eq.${trip.id}").length() == 0 }
    }

    @Test
    fun changesMadeOfflineAreQueuedAndSentLater() {
        val userId = signUp()
        val trip = Trip(userId = userId, departure = "北京", destination = "天津")
        // The trip and stopover go into the database directly, bypassing the view models that
        // upload changes.
        runBlocking { db.tripDao().insert(trip) }
        val stopover = Stopover(userId = userId, tripId = trip.id, location = "廊坊")
        runBlocking { db.stopoverDao().insert(stopover) }
        StubServer.stop()
        try {
            val income = Income(tripId = trip.id, amount = 50.0, category = "车费")
            val job = IncomeViewModel(app).insert(income)
            awaitMain { job.isCompleted }
            // With the server stopped, the failed upload shows as an Error sync state.
            assertTrue(SyncStateManager.syncState.value is SyncStateManager.SyncState.Error)
            val deleted = StopoverViewModel(app).delete(stopover)
            awaitMain { deleted.isCompleted }
            // Two queued tasks: the income insert and the stopover delete.
            assertEquals(2, SyncQueueManager.getPendingCount())
            // A pass while the server is unreachable keeps the tasks for a later pass.
            SyncQueueManager.processQueue(app)
            awaitMain { (SyncStateManager.syncState.value as? SyncStateManager.SyncState.Error)?.message?.startsWith("同步完成") == true }
            assertEquals(2, SyncQueueManager.getPendingCount())
        } finally {
            StubServer.start()
        }
        // The restarted stand-in starts empty: the stopover is put back on the server.
        stubRequest("POST", "/rest/v1/stopovers", """{"id":"${stopover.id}","user_id":"$userId","trip_id":"${trip.id}","location":"廊坊","stop_time":1,"is_deleted":false}""")
        awaitMain {
            // processQueue is called on every poll, so sending is retried until the income exists
            // and the stopover is gone on the server.
            SyncQueueManager.processQueue(app)
            serverRows("incomes", "user_id=eq.$userId").length() == 1 && serverRows("stopovers", "id=eq.${stopover.id}").length() == 0
        }

        // The Backup screen's manual upload sends every pending row (here the trip)
        runBlocking { AutoSyncManager.syncPendingData(app) }
        // The trip that went straight into the database reaches the server only through this call.
        assertEquals(1, serverRows("trips", "user_id=eq.$userId").length())
    }

    @Test
    fun mergeFromCloudAddsServerRowsAndFollowsTheRule() {
        val userId = signUp()
        // The local copy's updatedAt is a day ahead of now, yet the REMOTE_WINS merge below still
        // takes the cloud value, so the rule passed in decides rather than the age.
        val shared = Trip(userId = userId, departure = "本地", destination = "杭州", updatedAt = System.currentTimeMillis() + 86_400_000)
        runBlocking { db.tripDao().insert(shared) }
        // Column text shared by both server trips, spliced into the JSON after each row's id and
        // departure.
        val row = """"user_id":"$userId","destination":"杭州","start_time":1,"passengers":0,"notes":"","is_deleted":false"""
        stubRequest("POST", "/rest/v1/trips", """[{"id":"${shared.id}","departure":"云端",$row},{"id":"r-$userId","departure":"新",$row}]""")
        // An income tied to the trip that exists only in the cloud, so the merge must also bring
        // in child rows, and that trip's total income becomes 88.
        stubRequest("POST", "/rest/v1/incomes", """{"id":"ri-$userId","user_id":"$userId","trip_id":"r-$userId","amount":88.0,"category":"车费","date":3,"notes":"","is_deleted":false}""")

        runBlocking {
            assertTrue(BackupUtil.mergeFromCloud(app, Resolution.LOCAL_WINS) is RestoreResult.Success)
            assertEquals(88.0, db.tripDao().getTripWithDetails("r-$userId", userId)!!.totalIncome, 0.0)
            assertEquals("本地", db.tripDao().getTripById(shared.id, userId)!!.departure)

            assertTrue(BackupUtil.mergeFromCloud(app, Resolution.REMOTE_WINS) is RestoreResult.Success)
            assertEquals("云端", db.tripDao().getTripById(shared.id, userId)!!.departure)
        }
    }

    @Test
    fun updateCheckFindsANewerVersionAndDownloadsIt() {
        // Removing every active version row first means the first check must find no update.
        stubRequest("DELETE", "/rest/v1/app_versions?is_active=eq.true")
        assertEquals(VersionCheckResult.NoUpdate, runBlocking { VersionCheckService.checkForUpdates(app, forceRefresh = true) })

        File(StubServer.storageDir, "apk").mkdirs()
        File(StubServer.storageDir, "apk/app.apk").writeBytes(ByteArray(200_000) { it.toByte() })
        stubRequest("POST", "/rest/v1/app_versions", """{"version_code":14,"version_name":"1.14","file_path":"apk/app.apk","is_active":true}""")
        val update = runBlocking { VersionCheckService.checkForUpdates(app, forceRefresh = true) } as VersionCheckResult.UpdateAvailable
        // The download URL is built from StubServer.url and the row's file_path under the public
        // storage path.
        assertEquals("${StubServer.url}/storage/v1/object/public/apk/app.apk", update.versionInfo.downloadUrl)

        val service = Robolectric.buildService(DownloadService::class.java).create().get()
        // Using the service's binder directly lets the test attach a listener and start the
        // download itself.
        val binder = service.onBind(Intent()) as DownloadService.DownloadBinder
        val seen = mutableListOf<Int>()
        var path: String? = null
        binder.setDownloadListener(object : DownloadService.DownloadListener {
            override fun onProgress(progress: Int) { seen.add(progress) }
            override fun onSuccess(filePath: String) { path = filePath }
            // Any reported error fails the test from inside the listener.
            override fun onError(error: String) { throw AssertionError(error) }
        })
        binder.startDownload(update.versionInfo.downloadUrl, "app.apk")
        awaitMain { path != null }
        assertEquals(200_000L, File(path!!).length())
        // Progress values must arrive and must never decrease.
        assertTrue(seen.isNotEmpty() && seen == seen.sorted())

        // With the server unreachable, the cached update is still offered.
        StubServer.stop()
        try {
            assertTrue(runBlocking { VersionCheckService.checkForUpdates(app, forceRefresh = true) } is VersionCheckResult.UpdateAvailable)
        } finally {
            // Restarted in finally so the tests that follow find the server running even if the
            // assertion fails.
            StubServer.start()
        }
    }
}
