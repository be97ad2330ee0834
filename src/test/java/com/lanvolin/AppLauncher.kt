/*
 * The GitHubStandIn is started, and its address written to lanvolin.github.api, while the class is
 * being built. This happens before the rule launches the activity, and the server is closed after
 * the run. The run taps through onboarding as a user would. shot saves the welcome, home and files
 * screens by drawing the window into a bitmap.
 */
package com.lanvolin

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.lanvolin.stubs.GitHubStandIn
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app, MainActivity under Robolectric, against the stubs/ GitHub stand-in serving
 * the folder -Dnotes.dir (stubs/notes by default), goes through onboarding and saves PNG screenshots to
 * -Dscreenshot.dir. Excluded from `mvn test`; README.md gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    private val server = GitHubStandIn(File(System.getProperty("notes.dir", "stubs/notes")), TOKEN).start()
        .also { System.setProperty("lanvolin.github.api", it.baseUrl) }

    @get:Rule
    val rule = appRule()

    private val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }

    private fun shot(name: String) {
        // Lets pending composition and layout finish, so the picture shows the settled screen.
        rule.waitForIdle()
        // captureToImage() times out under Robolectric; drawing the decor view works with native graphics.
        val view = rule.activity.window.decorView
        // With the @Config qualifiers, 360 by 640 dp at xhdpi's 2x density, a full-screen decor
        // view is 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Views are drawn on the UI thread.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File(dir, "$name.png")
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    @After
    fun stop() = server.close()

    @Test
    fun run() {
        shot("1-welcome")
        rule.clickText("开始")
        rule.onNodeWithText("GitHub Token").performTextInput(TOKEN)
        rule.clickText("验证并继续")
        rule.waitForText("仓库（owner/name）")
        rule.onNodeWithText("仓库（owner/name）").performTextInput(System.getProperty("notes.repo", "me/notes"))
        rule.clickText("下一步")
        rule.clickText("开始下载")
        rule.clickText("进入笔记")
        rule.waitForText("首页")
        shot("2-home")
        rule.clickText("笔记")
        shot("3-files")
    }
}
