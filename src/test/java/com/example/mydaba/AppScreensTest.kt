/*
 * Drives MainActivity under Robolectric through the screens reached from Home: the cards, log-in,
 * sign-up, sign-out, password change and the update dialog. Two rules run in order: the
 * ExternalResource reads StubServer.url and clears the database singleton, then the compose rule
 * launches the activity. The helpers wait up to ten seconds for a text to appear or vanish, and
 * click only nodes that carry both the text and a click action. Each test makes new e-mail
 * addresses so sign-ups do not reuse an account.
 */
package com.example.mydaba

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.mydaba.data.AppDatabase
import com.example.mydaba.service.DownloadService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config

/** Home, log-in, sign-up and profile, driven through MainActivity against the local stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppScreensTest {
    // Before the activity starts: the services read supabase.url once, and the database singleton
    // of an earlier test is dropped.
    @get:Rule(order = 0)
    val setUp = object : ExternalResource() {
        override fun before() {
            StubServer.url
            AppDatabase.clearInstance()
        }
    }

    /**
     * order = 1 makes the activity launch after the setUp rule has cleared the database singleton.
     */
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * fetchSemanticsNodes does not assert, so an absent text gives false instead of failing the
     * test.
     */
    private fun shown(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = composeRule.waitUntil(10_000) { shown(text) }
    private fun waitGone(text: String) = composeRule.waitUntil(10_000) { !shown(text) }

    private fun click(text: String) {
        waitFor(text)
        // Requiring a click action picks the button when a non-clickable node shows the same text.
        val node = composeRule.onNode(hasText(text) and hasClickAction())
        // Profile scrolls; other screens have nothing to scroll.
        try { node.performScrollTo() } catch (e: AssertionError) { }
        node.performClick()
    }

    /**
     * Replaces the field's text rather than appending to it, so the same field can be typed into
     * again, as the password checks below do.
     */
    private fun type(field: String, value: String) = composeRule.onNodeWithText(field).performTextReplacement(value)

    private fun logIn(email: String, password: String) {
        type("邮箱", email)
        type("密码", password)
        click("登录")
    }

    /** Home → 账户管理 → sign-up form; returns to Home signed in. */
    private fun signUp(email: String, password: String) {
        click("账户管理")
        click("没有账户？去注册")
        waitFor("注册账户")
        composeRule.onNodeWithText("姓名").performTextInput("测试用户")
        type("邮箱", email)
        type("密码", password)
        click("注册")
        // The sign-up title disappearing is the sign that the app has left the form.
        waitGone("注册账户")
    }

    private fun signOut() {
        click("退出登录")
        waitGone("个人中心")
    }

    /**
     * A random UUID keeps each test's account distinct on the shared server.
     */
    private fun newEmail() = "u${UUID.randomUUID()}@example.com"

    @Test
    fun homeCardsOpenTheirScreens() {
        // Each pair is a Home card and the title its screen shows; after back is pressed the title
        // must vanish before the next card is tried.
        val destinations = listOf("行程管理" to "行程列表", "统计分析" to "统计", "导出数据" to "导出", "账户管理" to "账户登录")
        for ((card, title) in destinations) {
            click(card)
            waitFor(title)
            composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
            waitGone(title)
        }
        // Signed out, the avatar in the top bar also leads to the login form.
        composeRule.onNodeWithContentDescription("账户").performClick()
        waitFor("账户登录")
    }

    @Test
    fun signUpSignOutThenWrongAndRightPassword() {
        val email = newEmail()
        signUp(email, "secret123")
        // Signed in, the account card opens the profile with the new user's name and e-mail.
        click("账户管理")
        waitFor("个人中心")
        waitFor("测试用户")
        waitFor(email)
        signOut()

        click("账户管理")
        waitFor("账户登录")
        // The server's error message is expected to appear on screen after the wrong password.
        logIn(email, "wrong-password")
        waitFor("Invalid login credentials")
        logIn(email, "secret123")
        // Leaving the login screen shows that the right password was accepted.
        waitGone("账户登录")
        click("账户管理")
        waitFor("个人中心")
    }

    @Test
    fun changedPasswordIsTheOneThatLogsIn() {
        val email = newEmail()
        signUp(email, "secret123")
        click("账户管理")
        type("当前密码", "secret123")
        type("新密码", "newsecret456")
        // A mismatching confirmation is tried first, and the screen must report it before the
        // matching retry.
        type("确认新密码", "newsecret")
        click("修改密码")
        waitFor("两次输入的新密码不一致")
        type("确认新密码", "newsecret456")
        click("修改密码")
        waitFor("密码修改成功")
        signOut()

        click("账户管理")
        // After the change the old password is refused, and the new one logs in.
        logIn(email, "secret123")
        waitFor("Invalid login credentials")
        logIn(email, "newsecret456")
        waitGone("账户登录")
    }

    @Test
    fun updateCardFindsNewerVersionAndDownloadsIt() {
        File(StubServer.storageDir, "apk").mkdirs()
        // A 200,000-byte file is placed at the path that the version row's file_path names.
        File(StubServer.storageDir, "apk/mydaba-1.14.apk").writeBytes(ByteArray(200_000) { it.toByte() })
        val conn = URL("${StubServer.url}/rest/v1/app_versions").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use {
            // force_update true is what the back-press check below relies on.
            it.write("""{"version_code":14,"version_name":"1.14","file_path":"apk/mydaba-1.14.apk","file_size":200000,"update_log":"修复问题","force_update":true,"is_active":true}""".toByteArray())
        }
        // 201 is HTTP Created; any other code fails the test before the UI is driven.
        check(conn.responseCode == 201)
        // Robolectric binds services only to a binder it is given: the real DownloadService's.
        val service = Robolectric.setupService(DownloadService::class.java)
        shadowOf(composeRule.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(composeRule.activity, DownloadService::class.java),
            service.onBind(Intent(composeRule.activity, DownloadService::class.java))
        )

        signUp(newEmail(), "secret123")
        click("账户管理")
        click("检查更新")
        waitFor("发现新版本: v1.14")
        // A forced update's dialog stays open when back is pressed.
        waitFor("⚠️ 此版本为强制更新")
        // The back press goes straight to the latest Dialog, and after idling the warning must
        // still be shown.
        ShadowDialog.getLatestDialog().onBackPressed()
        composeRule.waitForIdle()
        check(shown("⚠️ 此版本为强制更新"))
        click("立即更新")
        // The download has to finish before the install-permission prompt can appear.
        waitFor("下载完成")
        // Robolectric grants no install permission, so the app asks for it.
        waitFor("需要安装权限")
    }
}
