package com.fennotro.app.ui.groupchat

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// 오디오 업로드 후 메시지 전송
internal suspend fun uploadGroupAudio(file: File, groupId: Int): Boolean {
    try {
        // The whole file is read into memory and sent as audio/mp4.
        val body = file.readBytes().toRequestBody("audio/mp4".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("audio", file.name, body)
        val uploadRes = ApiClient.api.sendAudio(part)
        val url = uploadRes.url
        // With no URL from the upload, no message is sent.
        if (url != null) {
            ApiClient.api.sendGroupMessage(groupId, SendMessageRequest(imageUrl = url))
        }
    } catch (_: Exception) {
        // A failed upload or send keeps the recording and tells the caller.
        return false
    }
    // The file is deleted once the upload and send have gone through.
    file.delete()
    return true
}
