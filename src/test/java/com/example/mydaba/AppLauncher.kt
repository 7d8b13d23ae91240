package com.example.mydaba

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID

/**
 * "Runs the app" without a device: boots MainActivity under Robolectric with real (native)
 * graphics, opens Home and each screen reachable from its cards and menu, writes what the screen
 * shows to target/screenshots/ *.png and prints the texts on screen. With
 * `-Dsupabase.url=http://127.0.0.1:PORT` (a running stubs/supabase_stub.py) it signs a new user up,
 * which the profile and backup screens need. Not a *Test class, so `mvn verify` skips it; run it
 * with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val outDir = File(System.getProperty("app.screenshots", "target/screenshots")).apply { mkdirs() }

    /** Draws every window (activity + dialogs, in z order) into one picture and prints the texts. */
    private fun shot(name: String) {
        compose.waitForIdle()
        val file = File(outDir, "$name.png")
        compose.runOnUiThread {
            val roots = android.view.WindowManagerGlobal.getInstance().let { wmg ->
                val f = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
                @Suppress("UNCHECKED_CAST")
                (f.get(wmg) as List<View>).filter { it.isShown }
            }
            val screen = compose.activity.window.decorView
            val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            for (root in roots) {
                canvas.save()
                if (root !== screen) { // a dialog window: scrim, then centred as the window manager would
                    canvas.drawColor(0x66000000)
                    canvas.translate((screen.width - root.width) / 2f, (screen.height - root.height) / 2f)
                }
                root.draw(canvas)
                canvas.restore()
            }
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath} (${bmp.width}x${bmp.height}, ${roots.size} window(s))")
        }
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.children.flatMap { walk(it) }
            walk(root)
        }
        println("texts on $name: ${texts.joinToString(" | ")}")
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitFor(text)
        val node = compose.onNode(hasText(text) and hasClickAction())
        try { node.performScrollTo() } catch (e: AssertionError) { }
        node.performClick()
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Opens a screen from a clickable text, screenshots it once its title shows, and goes back. */
    private fun visit(clickText: String, title: String, name: String) {
        click(clickText)
        waitFor(title)
        shot(name)
        back()
    }

    @Test
    fun run() {
        shot("1-home")
        visit("行程管理", "行程列表", "2-trip-list")
        visit("统计分析", "统计", "3-statistics")
        visit("导出数据", "导出", "4-export")
        click("账户管理")
        waitFor("账户登录")
        shot("5-login")
        click("没有账户？去注册")
        waitFor("注册账户")
        compose.onNodeWithText("姓名").performTextInput("演示用户")
        compose.onNodeWithText("邮箱").performTextInput("demo-${UUID.randomUUID().toString().take(8)}@example.com")
        compose.onNodeWithText("密码").performTextInput("secret123")
        shot("6-sign-up")
        if (System.getProperty("supabase.url") == null) {
            println("No -Dsupabase.url given: not signing up, so profile and backup are not opened")
            return
        }
        click("注册")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("注册账户").fetchSemanticsNodes().isEmpty() }
        shot("7-home-signed-in")
        click("账户管理")
        waitFor("个人中心")
        shot("8-profile")
        compose.onNodeWithText("退出登录").performScrollTo()
        shot("8b-profile-bottom")
        visit("数据备份", "本地备份", "9-backup")
    }

    companion object {
        /** Also startable as a plain program on the test class path: java ... com.example.mydaba.AppLauncher */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
