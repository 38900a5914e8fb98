/*
 * Runs the activity's network load for one URL. Any exception it throws becomes a toast, a failure
 * status and a re-enabled next button.
 */
package com.example.autommssender

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 네트워크 URL에서 데이터를 불러오고, 실패하면 메인 스레드에서 오류를 표시함
class LoadNetworkFileJob(
    private val activity: MainActivity,
    private val fileUrl: String
) {
    suspend fun execute() {
        try {
            activity.loadDataFromNetworkUrl(fileUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            // Widget updates are made on the main dispatcher, whatever context the load failed in.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "화일 접속 실패: URL을 확인하세요.", Toast.LENGTH_SHORT).show()
                activity.tvStatus.text = "서버 접속 실패"
                activity.btnProcessNext.isEnabled = true
            }
        }
    }
}
