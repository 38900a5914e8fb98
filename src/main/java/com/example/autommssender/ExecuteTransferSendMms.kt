package com.example.autommssender

import android.net.Uri

// 다운로드된 이미지들과 메시지로 대상에게 MMS 전송 인텐트를 띄움
class ExecuteTransferSendMms(
    private val activity: MainActivity,
    private val target: RecipientData,
    private val messageText: String,
    private val downloadedImageUris: ArrayList<Uri>
) {
    suspend fun execute() {
        activity.sendMmsIntent(target.phoneNumber, messageText, downloadedImageUris)
    }
}
