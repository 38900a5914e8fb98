package com.example.autommssender

// 디렉터리 URL에서 화일 목록을 가져옴
class FetchDirectoryJob(
    private val activity: MainActivity,
    private val dirUrl: String
) {
    suspend fun execute() {
        // Errors from the fetch are not caught here; they reach the caller.
        activity.fetchFileListFromDirectory(dirUrl)
    }
}
