/*
 * Drives the app's Compose UI from MainActivity under Robolectric. The tests add, edit and delete
 * a trip through its dialog and date picker, change a trip's incomes, expenses and stopovers on
 * its detail screen, and check the statistics totals. Rule order matters: the order 0 rule starts
 * the stub server and clears the database singleton before the order 1 rule launches the activity.
 * Writes reach the screen asynchronously, so each step that changes data is followed by
 * waitForText rather than an immediate assertion, and insertTrip writes rows straight to the
 * database for tests that start from existing data.
 */
package com.example.mydaba

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.data.entity.Expense
import com.example.mydaba.data.entity.Income
import com.example.mydaba.data.entity.Trip
import com.example.mydaba.supabase.UserManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The trip list, trip detail and statistics screens, reached from Home as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class TripScreensTest {
    // Before the activity starts: the sync after each write goes to the local stand-in, not to an
    // unreachable host, and the database singleton left by an earlier test is dropped.
    @get:Rule(order = 0)
    val setUp = object : ExternalResource() {
        // Reading url starts the stub server if it is not running, which also sets the
        // supabase.url property; the value itself is not needed.
        override fun before() {
            StubServer.url
            AppDatabase.clearInstance()
        }
    }

    /**
     * Order 1 makes the activity launch only after the set-up rule's before() has run.
     */
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    companion object {
        // Labels of the Home screen cards that lead to the trip list and to statistics.
        const val TRIP_LIST_CARD = "行程管理"
        const val STATISTICS_CARD = "统计分析"
    }

    /**
     * Polls the semantics tree until at least one node shows the text, failing after 10 seconds;
     * used wherever a database write must flow back to the screen.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(timeoutMillis = 10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clicks a card by its label, as a user would from the screen the activity opens on.
     */
    private fun open(card: String) = composeRule.onNodeWithText(card).performClick()

    /** A trip of the current user, written straight to the database, with its incomes and expenses. */
    private fun insertTrip(departure: String, destination: String, incomes: List<Double>, expenses: List<Double>) =
        runBlocking {
            // Uses the same database singleton the running app opened, so the rows show up in its
            // screens.
            val db = AppDatabase.getDatabase(composeRule.activity)
            // The trip is written under UserManager's current user id; the incomes and expenses
            // link to it by the trip's own id.
            val trip = Trip(userId = UserManager.getUserId(), departure = departure, destination = destination)
            db.tripDao().insert(trip)
            incomes.forEach { db.incomeDao().insert(Income(userId = trip.userId, tripId = trip.id, amount = it)) }
            expenses.forEach { db.expenseDao().insert(Expense(userId = trip.userId, tripId = trip.id, amount = it)) }
        }

    @Test
    fun addTripWithDatePickerThenEditAndDeleteIt() {
        open(TRIP_LIST_CARD)
        composeRule.onNodeWithContentDescription("添加行程").performClick()
        // Both places are required: saving without them keeps the dialog open.
        composeRule.onNodeWithText("保存").performClick()
        // The dialog title is still present, so the dialog did not close.
        composeRule.onNodeWithText("添加行程").assertExists()

        composeRule.onNodeWithText("出发地").performTextInput("北京")
        composeRule.onNodeWithText("目的地").performTextInput("天津")
        val today = Calendar.getInstance()
        // Picks the 15th, or the 16th when today is the 15th, so the chosen date always differs
        // from today and exists in every month.
        val day = if (today.get(Calendar.DAY_OF_MONTH) == 15) 16 else 15
        val prefix = "${today.get(Calendar.YEAR)}年${today.get(Calendar.MONTH) + 1}月"
        // The date field shows today by default in the year, month, day form built from prefix;
        // clicking it opens the date picker.
        composeRule.onNodeWithText(prefix + "${today.get(Calendar.DAY_OF_MONTH)}日").performClick()
        // Cloned so that today stays unchanged; only the day of the month moves.
        val picked = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, day) }.time
        // The picker's day cells read like "Tuesday, December 15, 2026".
        composeRule.onNodeWithText(SimpleDateFormat("MMMM d, yyyy", Locale.US).format(picked), substring = true).performClick()
        composeRule.onNodeWithText("确定").performClick()
        // The field now shows the picked day, so the picker's choice was applied.
        composeRule.onNodeWithText(prefix + "${day}日").assertExists()
        composeRule.onNodeWithText("保存").performClick()
        waitForText("北京 → 天津")

        composeRule.onNodeWithContentDescription("编辑").performClick()
        // Only the destination field holds the text 天津, so this replaces just that field.
        composeRule.onNodeWithText("天津").performTextReplacement("上海")
        composeRule.onNodeWithText("保存").performClick()
        waitForText("北京 → 上海")

        composeRule.onNodeWithContentDescription("删除").performClick()
        // The confirmation button; the first click only opened the dialog.
        composeRule.onNodeWithText("删除").performClick()
        // The list shows its empty-state message once the only trip is gone.
        waitForText("暂无行程，点击右上角添加")
    }

    @Test
    fun incomesExpensesAndStopoversChangeTheTripDetail() {
        // Inserted before opening the list, so the trip is there when the list first loads.
        insertTrip("广州", "深圳", emptyList(), emptyList())
        open(TRIP_LIST_CARD)
        waitForText("广州 → 深圳")
        composeRule.onNodeWithText("广州 → 深圳").performClick()
        // The detail screen has loaded once the income header shows a count of 0.
        waitForText("收入明细 (0)")

        composeRule.onNodeWithText("添加收入").performClick()
        composeRule.onNodeWithText("金额").performTextInput("100")
        composeRule.onNodeWithText("保存").performClick()
        waitForText("+¥100.00")
        // This button's label is in English, unlike the others.
        composeRule.onNodeWithText("Add Expense").performClick()
        composeRule.onNodeWithText("金额").performTextInput("30")
        composeRule.onNodeWithText("保存").performClick()
        // 100 income minus 30 expense.
        waitForText("¥70.00") // net profit

        // Clicking the income row opens its edit dialog with the amount filled in as 100.0.
        composeRule.onNodeWithText("+¥100.00").performClick()
        composeRule.onNodeWithText("100.0").performTextReplacement("150")
        composeRule.onNodeWithText("保存").performClick()
        // 150 − 30 = 120 after the edit.
        waitForText("¥120.00")
        composeRule.onNodeWithContentDescription("删除支出").performClick()
        waitForText("支出明细 (0)")
        composeRule.onNodeWithContentDescription("删除收入").performClick()
        waitForText("收入明细 (0)")

        composeRule.onNodeWithText("添加地点").performClick()
        composeRule.onNodeWithText("地点").performTextInput("东莞")
        composeRule.onNodeWithText("保存").performClick()
        // Stopovers are listed with their sequence number, starting at 1.
        waitForText("1. 东莞")
        composeRule.onNodeWithText("1. 东莞").performClick()
        // The edit dialog shows the stopover's current location.
        composeRule.onNodeWithText("东莞").performTextReplacement("惠州")
        composeRule.onNodeWithText("保存").performClick()
        waitForText("1. 惠州")
        composeRule.onNodeWithContentDescription("删除地点").performClick()
        // The stopover header count drops back to 0.
        waitForText("途径地点 (0)")
    }

    @Test
    fun statisticsSumAllTrips() {
        // Two trips: incomes 100 + 200 = 300, expenses 20 + 50 = 70, net 300 − 70 = 230.
        insertTrip("A", "B", listOf(100.0), listOf(20.0))
        insertTrip("C", "D", listOf(200.0), listOf(50.0))
        open(STATISTICS_CARD)
        // Each total is awaited on its own, since the statistics load asynchronously after the
        // screen opens.
        waitForText("¥300.00")
        waitForText("¥70.00")
        waitForText("¥230.00")
    }
}
