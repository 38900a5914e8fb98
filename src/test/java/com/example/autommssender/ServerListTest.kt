/*
 * Robolectric tests for the server folder browser. The activity fetches an HTML listing of the URL
 * field's folder, offers each supported file once in a list dialog, and previews the file that is
 * picked. Text previews can be applied as the list to load, image previews copy the image's URL,
 * and a failed preview shows a toast and brings the list back.
 */
package com.example.autommssender

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerListTest {

    /**
     * The links use both quote styles and an unquoted absolute path. a.txt appears twice and
     * page.html has an unsupported type. missing.txt and gone.jpg are not served, so they answer
     * 404.
     */
    private val listing = """
        <a href="a.txt">a.txt</a> <a href='a.txt'>again</a> <a href=/d/b.CSV>b</a>
        <a href="c.png">c</a> <a href="page.html">no</a> <a href="missing.txt">m</a>
        <a href="gone.jpg">g</a> <a href="long.txt">l</a>
    """.trimIndent()

    /**
     * A real 4x4 PNG is encoded so the image preview has a decodable image.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * 150 rows with one number each, so loading the whole list makes 150 entries and the preview
     * must cut it short. Row 7, for example, gives 01012341007.
     */
    private val long = (1..150).joinToString("\n") { "$it,이름,0101234${1000 + it},안녕하세요,," }

    private fun server() = TestServer(mapOf("d/" to listing.toByteArray(), "d/a.txt" to "a".toByteArray(),
        "d/long.txt" to long.toByteArray(), "d/c.png" to png, "empty/" to "<a href=x.html>x</a>".toByteArray()))

    private fun MainActivity.showList(url: String): AlertDialog {
        findViewById<TextView>(R.id.etDataUrl).text = url
        click(R.id.btnShowList)
        // The listing arrives asynchronously, so the dialog is awaited by its title.
        return waitForDialog("서버 화일 선택")
    }

    private fun pick(list: AlertDialog, name: String) {
        shadowOf(list).clickOnItem(shadowOf(list).items.indexOf(name))
        idle()
    }

    private fun reopened(list: AlertDialog, toast: String): AlertDialog {
        // The list comes back as a new dialog, so the test waits for one that differs from the old
        // list and for the matching toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == toast && ShadowAlertDialog.getLatestAlertDialog() !== list }
        assertEquals("서버 화일 선택", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun listOffersEachSupportedFileOnce() {
        server().use { server ->
            val activity = startMain()
            // The file name in the URL is dropped, and the listing of its folder d/ is fetched.
            val list = activity.showList(server.url + "d/list.txt")
            // Names keep first-seen order without duplicates, and the /d/b.CSV link shows only its
            // last segment. The extension check ignores case, and page.html is left out.
            assertEquals(listOf("a.txt", "b.CSV", "c.png", "missing.txt", "gone.jpg", "long.txt"), shadowOf(list).items.map { it.toString() })
            assertEquals("서버 화일 목록 (6개)", activity.status())
        }
    }

    @Test
    fun textPreviewShowsHundredLinesAndApplies() {
        server().use { server ->
            val activity = startMain()
            pick(activity.showList(server.url + "d/"), "long.txt")
            val preview = waitForDialog("미리보기: long.txt")
            val text = shadowOf(preview).message.toString()
            // The preview keeps the first 100 lines and ends with a marker in place of the rest.
            assertTrue(text.contains("100,이름") && !text.contains("101,이름") && text.endsWith("... (내용이 길어 생략됨) ..."))
            click(preview, AlertDialog.BUTTON_POSITIVE)
            // Applying the preview writes the file's URL into the field and starts loading it.
            assertEquals(server.url + "d/long.txt", activity.findViewById<TextView>(R.id.etDataUrl).text.toString())
            waitUntil { activity.status().startsWith("총") }
            assertTrue(activity.status().startsWith("총 150건"))
        }
    }

    @Test
    fun imagePreviewCopiesItsUrl() {
        server().use { server ->
            val activity = startMain()
            pick(activity.showList(server.url + "d/"), "c.png")
            click(waitForDialog("이미지 미리보기: c.png"), AlertDialog.BUTTON_POSITIVE)
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals(server.url + "d/c.png", clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals("이미지 주소 복사 완료", activity.status())
        }
    }

    @Test
    fun failuresToastAndKeepTheListAtHand() {
        server().use { server ->
            val activity = startMain()
            val list = activity.showList(server.url + "d/")
            pick(list, "missing.txt")
            val again = reopened(list, "미리보기를 불러오지 못했습니다.")
            pick(again, "gone.jpg")
            reopened(again, "이미지를 불러오지 못했습니다.")

            activity.findViewById<TextView>(R.id.etDataUrl).text = server.url + "empty/"
            activity.click(R.id.btnShowList)
            waitUntil { activity.status() == "화일 없음" }

            activity.findViewById<TextView>(R.id.etDataUrl).text = "http://127.0.0.1:1/d/"
            activity.click(R.id.btnShowList)
            waitUntil { activity.status() == "서버 폴더 접속 실패" }
        }
    }
}
