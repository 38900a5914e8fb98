/*
 * Robolectric tests for building the send queue from a list file, either fetched by URL from a
 * local test server or read from a document the user picks. They also cover the parsing rules and
 * the failure messages. Each test starts a fresh activity and waits on the status line, because
 * parsing runs off the main thread.
 */
package com.example.autommssender

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoadQueueTest {

    private val list = """
        # comment
        // comment
        @DEFINE,URL,{http://files.example/99}
        @DEFINE,URL_MEMO,{{URL}/memo.txt}
        동호수, 세대주, 전화번호, 텍스트, 이미지1, 이미지2
        B동401,홍길동,010-1111-2222;010-3333-4444,{URL_MEMO},{URL}/a.jpg,
        B동402,김철수,010-5555-6666,안녕하세요,,
    """.trimIndent()

    @Test
    fun loadFromUrlBuildsQueue() {
        TestServer(mapOf("list.txt" to list.toByteArray())).use { server ->
            val activity = startMain()
            activity.loadFromUrl(server.url + "list.txt")
            // The status text is passed as the assertion message, so a wrong count shows what the
            // activity reported.
            assertTrue(activity.status(), activity.status().startsWith("총 3건의 발송 대기열을 생성했습니다. (0/3)"))
            // A finished load leaves the send button enabled.
            assertTrue(activity.findViewById<TextView>(R.id.btnProcessNext).isEnabled)
        }
    }

    @Test
    fun pickedLocalFileLoads() {
        // The list comes through a pipe, so sending can be seen disabled while it is parsed.
        val pipe = PipedOutputStream()
        val uri = Uri.parse("content://files/list.txt")
        val activity = startMain()
        shadowOf(activity.contentResolver).registerInputStream(uri, PipedInputStream(pipe))
        activity.click(R.id.btnSelectFile)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("text/*", request.intent.type)
        // The picked URI comes back as the result's data, and the activity opens it through the
        // content resolver registered above.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        val send = activity.findViewById<TextView>(R.id.btnProcessNext)
        // Nothing has been written to the pipe yet, so the reader blocks and the button stays
        // disabled while loading is under way.
        waitUntil { !send.isEnabled }
        pipe.write(list.toByteArray()); pipe.close()
        waitUntil { activity.status().startsWith("총") }
        assertTrue(activity.status().startsWith("총 3건") && send.isEnabled)
    }

    @Test
    fun cancelledPickToasts() {
        val activity = startMain()
        activity.click(R.id.btnSelectFile)
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick carries no data intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("화일 선택이 취소되었습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun parseRules() {
        // {B} is defined after the row that uses it, so it stays literal there; {A} expands; the
        // trailing ';' adds no entry; the five-column row is dropped.
        val rules = """
            @DEFINE,A,{http://files.example}
            101,이영희,010-1234-5678;,{A}/{B}.txt,,
            @DEFINE,B,{memo}
            102,박민수,010-9999-8888,t,i
        """.trimIndent()
        TestServer(mapOf("rules.txt" to rules.toByteArray())).use { server ->
            val activity = startMain()
            activity.loadFromUrl(server.url + "rules.txt")
            assertTrue(activity.status().startsWith("총 1건"))
            activity.click(R.id.btnProcessNext)
            val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            // Dashes are stripped from the number shown in the confirmation dialog, so
            // 010-1234-5678 appears as 01012345678.
            assertTrue(message, message.contains("연락처: 01012345678") && message.contains("텍스트: http://files.example/{B}.txt"))
        }
    }

    @Test
    fun loadErrors() {
        val activity = startMain()
        activity.findViewById<TextView>(R.id.etDataUrl).text = ""
        activity.click(R.id.btnLoadFromUrl)
        assertEquals("URL을 입력해 주세요.", ShadowToast.getTextOfLatestToast())

        // A connection to port 1 on the loopback address is expected to fail.
        activity.loadFromUrl("http://127.0.0.1:1/list.txt")
        assertEquals("화일 접속 실패: URL을 확인하세요.", ShadowToast.getTextOfLatestToast())
        assertEquals("서버 접속 실패", activity.status())
        // A failed load still leaves the send button enabled.
        assertTrue(activity.findViewById<TextView>(R.id.btnProcessNext).isEnabled)
    }
}
