/*
 * Drives the Backup and Export screens from Home through MainActivity under Robolectric. It checks
 * the results in the Room database, in the files the app writes, and on StubServer through raw
 * HTTP. Rows go straight into the database under the current user id, so the screens show them
 * through their own queries. Every wait combines waitForIdle with a five-second poll, because the
 * app finishes its work off the main thread. The export checks read the file path from the latest
 * toast and parse the CSV. After each test the database singleton is cleared so the next test
 * opens a new instance.
 */
package com.example.mydaba

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.supabase.UserManager
import com.example.mydaba.utils.VersionManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Backup screen (local backup and restore, cloud merge with each rule, manual upload) and CSV
 * export (all data, one trip), driven from Home through MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class BackupExportScreensTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            // The value is discarded; only the effect of reading StubServer.url before any test
            // matters.
            StubServer.url
        }
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each access asks getDatabase again after
     * clearInstance has run.
     */
    private val db get() = AppDatabase.getDatabase(composeRule.activity)

    @After
    fun tearDown() {
        // Drops the singleton so that the next test's activity does not reuse this test's
        // database.
        AppDatabase.clearInstance()
    }

    /** Waits for work that the app finishes on other threads and then on the main looper. */
    private fun waitUntil(condition: () -> Boolean) = composeRule.waitUntil(5000) {
        // Idling first lets main-looper work posted by background threads run before the condition
        // is read.
        composeRule.waitForIdle()
        condition()
    }

    private fun waitFor(text: String, substring: Boolean = false) = waitUntil {
        composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitFor(text)
        // Scrolls only when the node sits in a scrollable container; otherwise the helper below
        // swallows the failure and the click goes ahead.
        composeRule.onNodeWithText(text).performScrollToIfScrollable().performClick()
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.performScrollToIfScrollable() =
        try { performScrollTo() } catch (e: AssertionError) { this }

    /**
     * Blocks for the first emission of the trips Flow, which is the current rows for the user id
     * in use.
     */
    private fun trips() = runBlocking { db.tripDao().getAllTrips(UserManager.getUserId()).first() }

    private fun insertTrip(departure: String, isSynced: Boolean = false, withDetails: Boolean = false): Trip {
        // The Trip keeps its default id, and the object is returned so that callers can look up or
        // delete this row.
        val trip = Trip(userId = UserManager.getUserId(), departure = departure, destination = "乙地", passengers = 3, isSynced = isSynced)
        runBlocking {
            db.tripDao().insert(trip)
            if (withDetails) {
                // With details the trip gets incomes of 100 and 20 and one expense of 30, so its
                // totals are 120, 30 and a net of 90, the figures the export tests look for.
                db.incomeDao().insert(Income(userId = trip.userId, tripId = trip.id, amount = 100.0, category = "票款"))
                db.incomeDao().insert(Income(userId = trip.userId, tripId = trip.id, amount = 20.0, category = "行李"))
                db.expenseDao().insert(Expense(userId = trip.userId, tripId = trip.id, amount = 30.0, category = "油费"))
            }
        }
        return trip
    }

    /** Signs a new user up through the app, then opens Profile → 数据备份. */
    private fun signUpAndOpenBackup() {
        click("账户管理")
        click("没有账户？去注册")
        waitFor("姓名")
        composeRule.onNodeWithText("姓名").performTextInput("测试")
        composeRule.onNodeWithText("邮箱").performTextInput("u${UUID.randomUUID()}@example.com")
        composeRule.onNodeWithText("密码").performTextInput("secret123")
        click("注册")
        // There is no explicit wait for the form to close: click waits until 账户管理 is shown again.
        click("账户管理")
        click("数据备份")
        waitFor("本地备份")
    }

    /**
     * Talks to StubServer directly, bypassing the app; a response code of 400 or above makes
     * inputStream throw, which fails the test.
     */
    private fun http(method: String, path: String, body: String? = null): String {
        val conn = URL(StubServer.url + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Content-Type", "application/json")
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    /** Clicks the dialog's export button and returns the CSV lines of the file it reports. */
    private fun exportAndRead(): List<String> {
        // The toast count is taken before the click, so the wait catches this export's toast and
        // not an earlier one.
        val shown = ShadowToast.shownToastCount()
        composeRule.onNode(hasText("导出") and hasClickAction()).performClick()
        waitUntil { ShadowToast.shownToastCount() > shown }
        // The file path is the toast text after its 导出成功: prefix.
        val file = File(ShadowToast.getTextOfLatestToast().toString().substringAfter("导出成功: "))
        assertTrue(file.path, file.name.endsWith(".csv"))
        // Strips the leading byte-order mark and the trailing whitespace before splitting, so the
        // header is at index 0.
        return file.readText().removePrefix("\uFEFF").trimEnd().lines()
    }

    @Test
    fun backupThenRestoreBringsBackTheBackedUpData() {
        signUpAndOpenBackup()
        val kept = insertTrip("甲地")
        waitFor("暂无备份")
        // onNode requires exactly one toggleable node, so this flips the single switch on the
        // screen.
        composeRule.onNode(isToggleable()).performClick()  // 覆盖模式
        click("立即备份")
        waitFor("备份数量: 1 个", substring = true)
        val backup = File(composeRule.activity.filesDir, "mydaba_backup.json")
        // The start recorded the manifest's version, and the backup carries it.
        assertEquals(13 to "1.13", VersionManager.getLastVersionInfo(composeRule.activity))
        assertTrue(backup.readText().contains("\"appVersionCode\":13"))

        // The data is changed after the backup: the backed-up trip is deleted and a different one
        // is added. A restore must therefore bring back exactly 甲地 and drop 丙地.
        runBlocking { db.tripDao().delete(kept) }
        insertTrip("丙地")
        click("立即恢复")
        click("恢复")
        waitUntil { trips().map { it.departure } == listOf("甲地") }
        // The restore first backs up the replaced data as a new file, and the info shows it.
        waitFor("备份数量: 2 个", substring = true)
    }

    @Test
    fun mergeFromCloudFollowsTheChosenRule() {
        signUpAndOpenBackup()
        val userId = UserManager.getUserId()
        val both = insertTrip("本地版", isSynced = true)
        // One day earlier, so the cloud copy of the shared trip is older than the local one.
        val older = System.currentTimeMillis() - 86_400_000
        http("POST", "/rest/v1/trips", """[
            {"id":"${both.id}","user_id":"$userId","departure":"云端版","destination":"乙地","start_time":$older,"last_modified":$older,"is_deleted":false},
            {"id":"${UUID.randomUUID()}","user_id":"$userId","departure":"云端新增","destination":"乙地","start_time":$older,"last_modified":$older,"is_deleted":false}
        ]""")

        click("从云端合并数据")
        // With 本地优先 the shared trip keeps its local departure, while the trip that exists only in
        // the cloud is still added.
        click("本地优先")
        click("开始合并")
        waitUntil { trips().any { it.departure == "云端新增" } }
        assertEquals("本地版", trips().first { it.id == both.id }.departure)

        click("智能合并并同步")
        // With 云端优先 the older cloud version replaces the local one, even though the local one is
        // newer.
        click("云端优先")
        click("开始合并")
        waitUntil { trips().first { it.id == both.id }.departure == "云端版" }
    }

    @Test
    fun manualUploadSendsPendingRowsToTheCloud() {
        signUpAndOpenBackup()
        // withDetails gives the trip incomes and an expense, so child rows can be checked on the
        // server as well as the trip.
        val trip = insertTrip("上传地", withDetails = true)
        click("手动备份到云端")
        // The toast follows the whole run, so no upload is cut off mid-way with its sync flag set.
        waitUntil { ShadowToast.getTextOfLatestToast() == "备份到云端成功！" }
        // The stand-in answers "[]" when no row matches.
        assertTrue(http("GET", "/rest/v1/trips?id=eq.${trip.id}") != "[]")
        assertTrue(http("GET", "/rest/v1/expenses?trip_id=eq.${trip.id}") != "[]")
    }

    @Test
    fun exportAllDataWritesCompleteAndSummaryCsv() {
        // There is no sign-up here; the rows use whatever UserManager.getUserId() returns at this
        // point.
        insertTrip("甲地", withDetails = true)
        click("导出数据")
        waitFor("甲地 → 乙地")

        click("导出 Excel")
        val complete = exportAndRead()
        assertTrue(complete[0].endsWith("行程总收入,行程总支出,行程净收益"))
        // One row per income (the longer list), totals on the first row only.
        assertEquals(3, complete.size)
        assertTrue(complete[1], complete[1].startsWith("\"甲地\",\"乙地\"") && complete[1].endsWith("120.0,30.0,90.0"))
        assertTrue(complete[2], complete[2].endsWith(",,"))
        // The row without an expense keeps every column in place.
        assertTrue(complete.all { it.count { c -> c == ',' } == 18 })

        click("导出 Excel")
        click("汇总数据（统计信息）")
        val summary = exportAndRead()
        assertTrue(summary[0].endsWith("总收入,总支出,净收益"))
        // Apart from the header, the summary export must equal the complete one row for row.
        assertEquals(complete.drop(1), summary.drop(1))
    }

    @Test
    fun exportOneTripFromItsDetailScreen() {
        val trip = insertTrip("甲地", withDetails = true)
        // The second trip checks that only 甲地's rows are exported. Two more expenses of 10 raise
        // 甲地's expenses to 30+10+10 = 50 and its net to 120-50 = 70.
        insertTrip("别处", withDetails = true)
        runBlocking {
            repeat(2) { db.expenseDao().insert(Expense(userId = trip.userId, tripId = trip.id, amount = 10.0, category = "路费")) }
        }
        click("行程管理")
        click("甲地 → 乙地")
        // The detail screen loads asynchronously, so the export icon is awaited by its content
        // description before it is clicked.
        waitUntil {
            composeRule.onAllNodes(hasContentDescription("导出") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        composeRule.onNode(hasContentDescription("导出") and hasClickAction()).performClick()
        click("导出行程数据")
        val rows = exportAndRead()
        // Four lines: the header plus one row per expense, since three expenses outnumber the two
        // incomes.
        assertEquals(4, rows.size)
        assertTrue(rows.drop(1).all { it.startsWith("\"甲地\"") })
        assertTrue(rows[1].endsWith("120.0,50.0,70.0"))
        // The row without an income keeps every column in place.
        assertTrue(rows.all { it.count { c -> c == ',' } == 18 })
        assertTrue(ShadowToast.getTextOfLatestToast().contains("行程${trip.id}"))
    }
}
