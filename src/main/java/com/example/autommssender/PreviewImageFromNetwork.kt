/*
 * Downloads an image from fileUrl, decodes it to a Bitmap, then switches to the main thread to
 * show the activity's preview dialog; on any failure it shows a toast and reopens file selection
 * with the same baseDir and files.
 */
package com.example.autommssender

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun previewImageFromNetwork(activity: MainActivity, fileUrl: String, baseDir: String, files: Array<String>) {
    try {
        val url = URL(fileUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.doInput = true
        // Exceeding either 5000 ms timeout throws, which lands in the catch block.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.connect()
        // A null result means undecodable data, handled by the else branch rather than the catch;
        // use closes the stream either way.
        val bitmap: Bitmap? = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        withContext(Dispatchers.Main) {
            if (bitmap != null) {
                activity.showImagePreviewDialog(bitmap, fileUrl, baseDir, files)
            } else {
                Toast.makeText(activity, "이미지 해독 실패", Toast.LENGTH_SHORT).show()
                activity.showFileSelectionDialog(baseDir, files)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "이미지를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show()
            activity.showFileSelectionDialog(baseDir, files)
        }
    }
}
