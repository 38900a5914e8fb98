/*
 * Fetches a text file by HTTP GET and shows up to its first 100 lines in a preview dialog, along
 * with the directory and file list. Any exception shows a toast and reopens file selection for
 * that directory, both on the main dispatcher.
 */
package com.example.autommssender

import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PreviewFileJob(
    private val fileUrl: String,
    private val activity: MainActivity,
    private val baseDir: String,
    private val files: Array<String>
) {
    suspend fun execute() {
        try {
            val url = URL(fileUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are 5000 ms, so a stalled server ends in the catch branch.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
            val stringBuilder = StringBuilder()
            var line: String? = null
            var lineCount = 0
            val maxLines = 100

            while (lineCount < maxLines && reader.readLine().also { line = it } != null) {
                stringBuilder.append(line).append("\n")
                lineCount++
            }

            // One extra read checks whether more text follows; a file of exactly 100 lines reads
            // null here and gets no truncation note.
            if (reader.readLine() != null) {
                stringBuilder.append("\n... (내용이 길어 생략됨) ...")
            }

            reader.close()
            val previewText = stringBuilder.toString()

            withContext(Dispatchers.Main) {
                activity.showTextPreviewDialog(previewText, fileUrl, baseDir, files)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "미리보기를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show()
                activity.showFileSelectionDialog(baseDir, files)
            }
        }
    }
}
