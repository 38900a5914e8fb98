/*
 * Robolectric tests for the main screen. The URL field shows a default address and keeps the last
 * entered one across restarts, and the tests also cover the help and exit dialogs.
 */
package com.example.autommssender

import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsDefaultUrl() {
        val activity = startMain()
        assertEquals("http://files.example:8000/list/HDD1/mc/99/test.txt",
            activity.findViewById<EditText>(R.id.etDataUrl).text.toString())
    }

    @Test
    fun urlSavedOnPauseShowsOnNextStart() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Surrounding spaces are entered on purpose, and the next start must show the address
        // trimmed.
        first.get().findViewById<EditText>(R.id.etDataUrl).setText("  http://127.0.0.1:1/x.txt ")
        // Pausing the first activity stores the field, so the activity started afterwards reads
        // the stored value.
        first.pause().stop().destroy()
        assertEquals("http://127.0.0.1:1/x.txt",
            startMain().findViewById<EditText>(R.id.etDataUrl).text.toString())
    }

    @Test
    fun helpOpensRulesDialog() {
        val activity = startMain()
        activity.click(R.id.btnShowHelp)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("MyMS 데이터 입력 규칙", shadowOf(dialog).title)
        // The help dialog's positive button closes it.
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun exitAsksFirst() {
        val activity = startMain()
        activity.click(R.id.btnExitApp)
        // The negative button cancels the exit, so the activity keeps running and a second click
        // opens the dialog again.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.click(R.id.btnExitApp)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("앱 끝내기", shadowOf(dialog).title)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
