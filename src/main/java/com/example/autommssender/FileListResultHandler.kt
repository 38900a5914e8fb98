/*
 * Turns a fetched list of file names into UI: an empty list reports failure, and any other list
 * opens file selection.
 */
package com.example.autommssender

import android.widget.Toast

// 목록이 비었으면 실패 표시, 아니면 화일선택 다이얼로그를 띄움
class FileListResultHandler(
    private val fileList: List<String>,
    private val activity: MainActivity,
    private val targetUrl: String
) {
    suspend fun execute() {
        if (fileList.isEmpty()) {
            Toast.makeText(activity, "이 URL에서는 지원되는 화일을 찾을 수 없습니다.", Toast.LENGTH_LONG).show()
            activity.tvStatus.text = "서버 목록 찾기 실패"
        } else {
            // The dialog takes an array, so the list is copied with toTypedArray.
            activity.showFileSelectionDialog(targetUrl, fileList.toTypedArray())
        }
    }
}
