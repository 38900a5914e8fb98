/*
 * Loads a list file from the given URL through the activity's network loader and, when anything
 * goes wrong, reports it with a short toast on the main thread.
 */
package com.example.autommssender

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception only shows a toast on Main; no dialog is reopened.
 */
suspend fun loadSelectedFileFromNetwork(activity: MainActivity, fileUrl: String) {
    try {
        activity.loadDataFromNetworkUrl(fileUrl)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "화일 다운로드 실패", Toast.LENGTH_SHORT).show()
        }
    }
}
