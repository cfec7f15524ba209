package com.obvatro.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obvatro.manager.DPushManager
import com.obvatro.push.data.PushMessage

/**
 * FCM 수신 서비스: 받은 푸시를 저장하고 앱 상태에 맞게 앱 또는 알림으로 전달한다.
 */
class DFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        DPushManager.savePushData(data)
        DPushManager.processMsg(this, PushMessage(
            uniqueMsgID = data["msgId"] ?: "",
            msgType = data["msgType"] ?: "",
            msg = data["msg"] ?: "",
            mapp = data["mapp"] ?: "",
            smplMapp = data["smpl_mapp"] ?: "",
            msgTitle = data["title"] ?: "",
            imageUrl = data["imageUrl"] ?: "",
            linkData = data["linkData"] ?: "",
            extraData = data["extraData"] ?: "",
            button1Text = data["button1Text"],
            button2Text = data["button2Text"],
            button3Text = data["button3Text"]
        ))
    }

    override fun onNewToken(token: String) {
        DPushManager.fcmToken = token
    }
}
