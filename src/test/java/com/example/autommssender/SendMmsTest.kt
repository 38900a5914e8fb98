/*
 * Robolectric tests for stepping through the send queue. Each confirmed entry goes to the
 * messaging app as one intent with several attachments, and entries with a too-short number are
 * skipped with a toast.
 */
package com.example.autommssender

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SendMmsTest {

    @Test
    fun proceedHandsMmsToSmsApp() {
        // The memo is a template: both [세대주] and [이름] become the row's second column, and [동호수]
        // becomes the first.
        val files = mutableMapOf("memo.txt" to "안녕하세요 [동호수]호 [세대주]님, [이름]님".toByteArray(),
            "a.jpg" to byteArrayOf(1, 2), "b.jpg" to byteArrayOf(3, 4))
        TestServer(files).use { server ->
            files["list.txt"] = "@DEFINE,URL,{${server.url}}\nB동401,홍길동,010-1234-5678,{URL}memo.txt,{URL}a.jpg,{URL}b.jpg".toByteArray()
            val activity = startMain()
            activity.loadFromUrl(server.url + "list.txt")
            activity.click(R.id.btnProcessNext)
            click(waitForDialog("전송 정보 확인 (1/1)"), AlertDialog.BUTTON_POSITIVE)
            // The intent is started asynchronously after the images are fetched, so the test polls
            // for it.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
            assertEquals("01012345678", intent.getStringExtra("address"))
            assertEquals("안녕하세요 B동401호 홍길동님, 홍길동님", intent.getStringExtra("sms_body"))
            assertEquals("안녕하세요 B동401호 홍길동님, 홍길동님", intent.getStringExtra(Intent.EXTRA_TEXT))
            val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(2, uris.size)
            assertTrue(uris.all { it.scheme == "content" && it.authority == "com.example.autommssender.fileprovider" })
            // Attachments keep the order of the image columns, so the first URI holds a.jpg's
            // bytes 1 and 2.
            assertEquals(listOf(1, 2), activity.contentResolver.openInputStream(uris[0])!!.readBytes().map { it.toInt() })
        }
    }

    @Test
    fun shortNumberSkipAndEndOfQueue() {
        val list = "101,김,123,본문,,\n102,이,01011112222,본문,,\n103,박,01033334444,본문,,"
        TestServer(mapOf("list.txt" to list.toByteArray())).use { server ->
            val activity = startMain()
            activity.loadFromUrl(server.url + "list.txt")
            activity.click(R.id.btnProcessNext)
            // The number 123 is too short, so one click skips that entry with a toast and goes
            // straight on to the second entry's dialog.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("101 (김): 번호 오류로 건너뜁니다. (1/3)"))
            click(waitForDialog("전송 정보 확인 (2/3)"), AlertDialog.BUTTON_NEGATIVE)
            assertEquals("102 이님 전송을 건너뛰었습니다. (2/3)", activity.status())
            activity.click(R.id.btnProcessNext)
            click(waitForDialog("전송 정보 확인 (3/3)"), AlertDialog.BUTTON_NEGATIVE)
            // Past the last entry, a click only shows a toast and starts no activity.
            activity.click(R.id.btnProcessNext)
            assertEquals("모든 대상 처리가 완료되었습니다.", ShadowToast.getTextOfLatestToast())
            assertEquals(null, shadowOf(activity).nextStartedActivity)
        }
    }
}
