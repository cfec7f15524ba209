/*
 * Takes incoming push messages and either forwards them to the running main screen or posts a
 * system notification, and keeps related push state in preferences. initPush has to run first,
 * because it sets the NotificationManager and, on Android O and later, the default channel that
 * every notification and the sound/vibration code use. It also stores the token handed back by the
 * PushServiceInitializer callback. processMsg looks at screen state and process importance, then
 * calls either sendMsgtoApp or sendOrderNotification. sendOrderNotification passes the text
 * through stored parse rules, the caret/equals template parser and the service-name table before
 * it builds the notification. The badge count, saved payloads and parse rules are kept as strings
 * through DGlobalDataUtil.
 */
package com.obvatro.manager

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.push.PushServiceInitializer
import com.obvatro.push.data.PushMessage
import com.obvatro.push.data.asActionIntent
import com.obvatro.push.data.asContentIntent
import com.obvatro.push.data.toJSONObjectForApp

import java.net.URL
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide singleton; the lateinit manager and channel fields are unset until initPush runs,
 * so notifying, cancelling or reading the channel before then fails.
 */
object DPushManager {
    //  채널 객체
    lateinit var mNotiChannel: NotificationChannel

    //  노티피케이션 매니저 객체 생성
    lateinit var mNotiManager: NotificationManager

    var viewId : Int = -1

    //  FCM or GCM 토큰 ID 저장용
    var fcmToken = ""

    //  앱전용 PUSH MESSAGE TYPE 정보 저장용
    var mMsgTypeList: ArrayList<String> = ArrayList()

    //  앱 구분표시. 안드로이드는 "S4"
    private val mAppGb : String = "S4"

    //  PUSH Data 영역 pre-key
    private val PREF_PUSH_LINK_INFO: String = "pushLinkInfo"
    /**
     * Preference key holding a JSON array of saved payloads: savePushData appends to it,
     * getPushListD reads it and clearPushListD empties it.
     */
    private val PREF_PUSH_RECV_DATA: String = "pushData"




    /**
     * The manager is assigned before the channel is created, because the channel is registered
     * through it.
     */
    fun initPush(context: Context, pushServiceInitializer: PushServiceInitializer) {
        //  노티피케이션 매니저 객체 생성
        this.mNotiManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        //  버전별 notification 생성을 위한 코드 추가 (대다수 적용)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //  NotificationChannel 생성
            mNotiChannel = NotificationChannel(
                context.getString(R.string.default_notification_channel_id),
                context.getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )

            // Once a channel with this id exists, Android keeps the existing channel's importance
            // and vibration settings, so changing them here does not alter an installed channel.
            mNotiChannel.enableVibration(true)
            //  NotificationManager 에 채널을 생성한다.
            mNotiManager.createNotificationChannel(mNotiChannel)
        }
        // fcmToken stays empty until this callback delivers a token; each later call overwrites
        // it.
        pushServiceInitializer.initialize {token -> fcmToken = token }
    }

    //  앱 프로세스 상태에 따라 앱으로 전달하거나 알림으로 표시
    fun processMsg(context: Context, pushData: PushMessage) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val runningAppProcesses = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
        // The badge is counted before routing, so every message raises it whichever path delivers
        // it.
        badgeCountUp()
        var handled = false
        // A null or empty process list skips both branches and falls through to the unconditional
        // notification at the end.
        if (!runningAppProcesses.isNullOrEmpty()) {
            if (powerManager.isInteractive) {
                DLog.d(this, "PM.isScreenOn() 1")
                // Each listed process triggers at most one delivery, chosen by its importance.
                for (info in runningAppProcesses) {
                    // Only here does the message go to the app instead of the status bar: the
                    // process is foreground and the main activity is flagged as running.
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && App.isMainActivityRunning) {
                        DLog.d(this, " 1 포 그라운드")
                        sendMsgtoApp(context, pushData)
                    } else {
                        val importance = info.importance
                        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            DLog.d(this, " 1 포 그라운드지만 MainActivity stop 상태 ")
                            sendOrderNotification(context, mAppGb, pushData)
                        } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                            || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                        ) {
                            DLog.d(this, " 1 앱이 실행되지 않았을시")
                            sendOrderNotification(context, mAppGb, pushData)
                        } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                            || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
                        ) {
                            DLog.d(this, " 1 백 그라운드일시")
                            sendOrderNotification(context, mAppGb, pushData)
                        }
                    }
                    // handled is set for every iterated process, even when its importance matched
                    // no branch above, and in that case no delivery happens.
                    handled = true
                }
            } else {
                // With the screen off, every listed process leads to a notification; the
                // importance only selects the log text.
                for (info in runningAppProcesses) {
                    val importance = info.importance
                    val message = if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        " 2  포그라운드"
                    } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                        || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                        || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                    ) {
                        " 2  앱이 실행되지 않았을시"
                    } else if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                        " 2  백 그라운드일시"
                    } else {
                        " 2  Android M 프로세스 상태가 추가됨"
                    }
                    DLog.d(this, message)
                    sendOrderNotification(context, mAppGb, pushData)
                    handled = true
                }
            }
        }
        // Reached only when the process list was null or empty.
        if (!handled) {
            powerManager.isInteractive
            sendOrderNotification(context, mAppGb, pushData)
        }
    }

    /**
     * Rules come from getPushParseInfo as an array of rules, each an array of [name, value] pairs.
     * A rule applies when its key is empty or occurs in msg. Example: msg "[X] Order filled #end"
     * with rule key "[X]", subString "[X] " and toString " #end" first becomes "Order filled
     * #end", then " #end" is found at index 12, which leaves "Order filled".
     */
    fun parseNotificationMsg(msg: String): String {
        var contentText = msg
        val pushParseInfo = getPushParseInfo()
        // dic holds the names of one rule at a time, so a later rule never reuses an earlier
        // rule's key or markers.
        val dic: HashMap<String, String> = HashMap<String, String>()

        // Any bad rule shape (a cast, JSON or index error) is logged, and the text as transformed
        // so far is returned.
        try {
            for (i in 0 until pushParseInfo.length()) {
                val item = pushParseInfo[i] as JSONArray
                dic.clear()
                for (j in 0 until item.length()) {
                    val data = item[j] as JSONArray
                    dic.put(data[0].toString(), data[1].toString())
                }
                // The key is matched against the original msg, not against contentText, so earlier
                // rules do not change whether later rules apply.
                if (dic["key"].isNullOrEmpty() || (dic["key"]?.isNotEmpty() == true && msg.indexOf(dic["key"]!!) >= 0)) {
                    if (dic.containsKey("subString")) contentText = contentText.replace(dic["subString"]!!, "")
                    // The cut keeps fromString itself, because the substring starts at its index.
                    if (dic.containsKey("fromString")) contentText = contentText.substring(contentText.indexOf(dic["fromString"]!!), contentText.length)
                    if (dic.containsKey("toString") && dic["toString"]!!.isNotEmpty()) {
                        val index = contentText.indexOf(dic["toString"]!!)
                        if (index != -1) contentText = contentText.substring(0, index)
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            DLog.e(this, e.toString())
        } catch (e: Exception) {
            DLog.e(this, e.toString())
        }

        return contentText
    }

    /**
     * Splits on "^", then on "=", and keeps only the first two parts, so "A=b=c" maps A to b.
     * Pieces without "=" are skipped, and later duplicate names overwrite earlier ones. Example:
     * "TR_NAME=T0^ALRM_TITLE=Hi" gives {TR_NAME=T0, ALRM_TITLE=Hi}.
     */
    fun parseSpecialTemplate(_template: String): HashMap<String, String> {
        val retValues: HashMap<String, String> = HashMap<String, String>()
        val tempList = _template.split("^")

        for (temp in tempList) {
            val tempValue = temp.split("=")
            if (tempValue.size < 2) continue
            retValues.put(tempValue[0], tempValue[1])
        }

        return retValues
    }

    fun sendOrderNotification(context: Context, meache: String, pushMessage: PushMessage) {
        var notiText = parseNotificationMsg(pushMessage.msg)
        var map: HashMap<String, String> = parseSpecialTemplate(notiText)
        var title: String = ""
        // The digit string is read as a Long and narrowed with toInt, which keeps only the low 32
        // bits. The result is both the notification id and the base request code for the
        // PendingIntents below.
        val pushMsgID = getPushMsgID().toLong().toInt()
        var trName: String? = map.get("TR_NAME")

        // T0 templates take their title from ALRM_TITLE. Otherwise the message title is used,
        // falling back to the app name when it is empty.
        if (trName != null && trName.equals("T0", true)) {
            title = map["ALRM_TITLE"] ?: ""
        } else {
            title =
                if (pushMessage.msgTitle.isNotEmpty()) pushMessage.msgTitle
                else DAppInfoManager.appNameD()
        }

        var picture: Bitmap? = null
        try {
            // A blank URL throws on purpose to skip the download. Any failure leaves picture null,
            // and the notification is still posted with a text style.
            if (pushMessage.imageUrl.isNullOrBlank()) throw IllegalArgumentException("Image URL is blank")
            picture = URL(pushMessage.imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Throwable){
            DLog.e(this, e.stackTraceToString())
        }

        //  필수 영역
        if (trName != null && trName.length > 0) {
            // A non-empty TR_NAME replaces the parsed text: T0 uses ALRM_SUBTITLE, and other codes
            // use getSpecialServiceName, which can return "".
            if (trName.equals("T0", true)) notiText = map.get("ALRM_SUBTITLE") ?: ""
            else notiText = getSpecialServiceName(trName)
        }

        //  푸시 세부정보 추가
        var contentIntent: Intent = pushMessage.asContentIntent(context)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code and matching intent.
        val contentPendingIntent =
            PendingIntent.getActivity(context, pushMsgID, contentIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val actionIntent1 = pushMessage.button1Text?.let { pushMessage.asActionIntent(context, pushMsgID, it) }
        // Request codes pushMsgID+1, +2 and +3 keep each button's PendingIntent separate from the
        // content intent and from the other buttons.
        val actionPendingIntent1 = actionIntent1?.let { PendingIntent.getActivity(context, pushMsgID + 1, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }

        val pushMsgID2 = pushMsgID
        val actionIntent2 = pushMessage.button2Text?.let { pushMessage.asActionIntent(context, pushMsgID2, it) }
        val actionPendingIntent2 = actionIntent2?.let { PendingIntent.getActivity(context, pushMsgID + 2, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }

        val pushMsgID3 = pushMsgID
        val actionIntent3 = pushMessage.button3Text?.let { pushMessage.asActionIntent(context, pushMsgID3, it) }
        val actionPendingIntent3 = actionIntent3?.let { PendingIntent.getActivity(context, pushMsgID + 3, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }

        //  푸시 상세정보 끝


        //  Notification 모양관련 추가
        //  상태바에 표시될 앱이름 영역 (이미지영역)
        val notiChannelId = context.getString(R.string.default_notification_channel_id)
        // The channel id must match the one registered in initPush; on Android O and later,
        // notifications posted to a channel that does not exist are not shown.
        val builder = NotificationCompat.Builder(context, notiChannelId)

        builder.setSmallIcon(R.drawable.noti_small_icon)
        builder.setWhen(System.currentTimeMillis())
        builder.setContentIntent(contentPendingIntent)

        // Notification 표시 타이틀 지정(대표 타이틀)
        builder.setContentTitle(title)
        //  상태바 드래그시 보여지는 서브타이틀
        builder.setContentText(notiText)
        //  알림 소리를 울린다.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        //  진동 패턴을 설정한다.
        builder.setVibrate(longArrayOf(300, 300, 10000))
        //  알림을 터치하면,푸시소출창을 닫는다.
        builder.setAutoCancel(true)

        // Priority and the expanded style are set only on Android O and later; older versions get
        // the builder's default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //  우선순위를 설정한다. 기본 값보다 높은 값(PRIORITY_HIGH)을 갖는다면 Heads up notification(일명 팝업노티) 기능을 사용할 수 있다.
            builder.priority = NotificationCompat.PRIORITY_DEFAULT
            //  큰 이미지를 사용하려면 아래 두줄의 코드를 추가
            if (picture != null) {
                // Passing null to bigLargeIcon hides the large icon when the notification is
                // expanded, so only the big picture shows.
                builder.setLargeIcon(picture).setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(null as Bitmap?).setBigContentTitle(
                        title
                    )
                )
            } else builder.setStyle(NotificationCompat.BigTextStyle().bigText(notiText))
        }

        //  푸시 세부정보 동작 추가
        if (pushMessage.button1Text != null && actionPendingIntent1 != null) builder.addAction(0, pushMessage.button1Text, actionPendingIntent1)
        // A button is added only when both its label and its PendingIntent exist.
        if (pushMessage.button2Text != null && actionPendingIntent2 != null) builder.addAction(0, pushMessage.button2Text, actionPendingIntent2)
        if (pushMessage.button3Text != null && actionPendingIntent3 != null) builder.addAction(0, pushMessage.button3Text, actionPendingIntent3)
        //  푸시 구현 끝


        mNotiManager.notify(pushMsgID, builder.build())
    }

    /**
     * 특정 서비스 코드에 대한 이름을 반환
     *
     * @param code 서비스 코드
     * @return 서비스 이름 또는 빈 문자열
     */
    fun getSpecialServiceName(code: String?): String {
        // Fixed codes map to fixed labels. Any other code is returned unchanged if it appears,
        // with exact case, in config.json's specialList; otherwise "" is returned.
        if (code == null) {
            return ""
        }
        // config.json is read from assets on every call; a missing specialList yields an empty
        // array.
        val aSpecialCode: Array<String> = jsonArrayToStringArray( getGlobalDataJsonArray("specialList"))

        return if (code.equals("T1", ignoreCase = true) || code.equals("T2", ignoreCase = true)) {
            "미체결 주문 알림"
        } else if (code.equals("T3", ignoreCase = true)) {
            "수익률 알림"
        } else if (code.equals("T4", ignoreCase = true)) {
            "등락률 알림"
        } else if (code.equals("R1", ignoreCase = true) || code.equals("R2", ignoreCase = true)) {
            "알파트레이딩 시그널 확인"
        } else {
            if (aSpecialCode.isNotEmpty()) {
                val index: Int = aSpecialCode.indexOf(code)
                if (index != -1) {
                    // indexOf matches by equality, so this element is the code string itself.
                    aSpecialCode[index]
                } else {
                    ""
                }
            } else {
                ""
            }
        }
    }

    /**
     * Example: a stored "3" becomes "4", and a missing or empty value counts as 0, so it becomes
     * "1".
     */
    fun badgeCountUp() {
        DGlobalDataUtil.setPreferenceString(App.instance.applicationContext, "NewPushMessage", (getBadgeCountD() + 1).toString())
    }

    fun setBadgeCountD(badge: Int){
        //  푸시 알림 Clear 
        //  앱 내 전부 제거
        if (badge == 0) mNotiManager!!.cancelAll()
        DGlobalDataUtil.setPreferenceString(App.instance.applicationContext, "NewPushMessage", badge.toString())
    }

    fun getBadgeCountD(): Int {
        val tmp = DGlobalDataUtil.getPreferenceString(App.instance.applicationContext, "NewPushMessage")
        return if (tmp == null || tmp.isEmpty()) 0 else tmp.toInt()
    }

    fun openSettingAppNoticeD() {
        try {
            // On Android O and later this opens the settings page of the default channel; earlier
            // versions open the application list.
            val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, App.instance.applicationContext.packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, App.mainActivity.getString(R.string.default_notification_channel_id))
                }
            } else {
                Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
            }
            App.mainActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Falls back to the application list when the channel settings screen cannot be
            // resolved.
            val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
            App.mainActivity.startActivity(intent)
        }
    }

    fun ignoreForegroundPushEffectD(_aMsgType: Array<String>) {
        // Replaces the whole list. Foreground messages whose msgType is in it still reach the app,
        // but without sound or vibration.
        mMsgTypeList = arrayOf(*_aMsgType).toCollection(ArrayList())
    }

    fun sendMsgtoApp(context: Context, pushData: PushMessage) {
        // The event is posted to the main handler, so the app receives it after this method
        // returns.
        App.mainHandler.post {
            val pushValues = pushData.toJSONObjectForApp()
            pushValues.put("event_name", "onReceivedPush")
            Util.sendCoreEvent(0, -1, 1003, pushValues.toString())
        }

        // notification 처리
        for (msgType in mMsgTypeList) {
            // An empty msgType never matches, so such messages always get sound and vibration.
            if (pushData.msgType != "" && pushData.msgType == msgType) return
        }
        NotificationSoundVibration(context)
    }

    /**
     * Reproduces the channel's effects without posting a notification. Sound plays only if the
     * channel importance is at least DEFAULT and a sound is set. Vibration follows the channel's
     * pattern, or 300, 300, 10000 when the channel has none. A repeat index of -1 plays the
     * pattern once.
     */
    private fun NotificationSoundVibration(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var notificationChannel: NotificationChannel? = null
            try {
                // A missing manager is caught here and logged, which leaves the channel null so no
                // effect plays.
                notificationChannel = mNotiManager!!.getNotificationChannel(context.getString(R.string.default_notification_channel_id))
            } catch (e: NullPointerException) {
                DLog.e(this, e.toString())
            }
            if (notificationChannel != null) {
                val importance = notificationChannel.importance
                val pattern = notificationChannel.vibrationPattern
                val sound = notificationChannel.sound


                if (importance >= NotificationManager.IMPORTANCE_DEFAULT) {
                    if (sound != null) {
                        val pushSound = RingtoneManager.getRingtone(context.applicationContext, sound)
                        pushSound?.play()
                    }
                }

                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                if (notificationChannel.shouldVibrate()) {
                    if (pattern != null) vibrator.vibrate(VibrationEffect.createWaveform(notificationChannel.vibrationPattern, -1))
                    else vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(300, 300, 10000), -1))
                }
            }
        }
    }

    /**
     * Concatenates year, month+1, day, minute, second and millisecond without padding or hour, so
     * the length varies. For example, month 3, day 5, minute 7, second 9 and millisecond 42 append
     * "3", "5", "7", "9", "42" after the year digits.
     */
    private fun getPushMsgID(): String {
        return "" + Calendar.getInstance()[Calendar.YEAR] +
                (Calendar.getInstance()[Calendar.MONTH] + 1) +
                Calendar.getInstance()[Calendar.DATE] +
                Calendar.getInstance()[Calendar.MINUTE] + Calendar.getInstance()[Calendar.SECOND] +
                Calendar.getInstance()[Calendar.MILLISECOND]
    }

    /**
     * Takes the same id that sendOrderNotification passed to notify.
     */
    fun cancelNotificationId(id: Int) {
        mNotiManager.cancel(id)
    }

    private fun jsonArrayToStringArray(array: JSONArray?) : Array<String> {
        val list: MutableList<String> = mutableListOf()
        // A null array returns an empty result; each element is turned into a string with
        // toString.
        if (array == null) return emptyArray()
        for (i in 0 until array!!.length()) {
            list.add(array.get(i).toString())
        }
        return list.toTypedArray()
    }

    private fun getGlobalDataJsonArray(key: String): JSONArray {
        val json =
            App.instance.applicationContext.assets.open("config.json").bufferedReader().use {
                it.readText()
            }

        return JSONObject(json).run {
            // A missing key is logged and replaced by an empty array rather than throwing.
            try { getJSONArray(key) }
            catch (e: JSONException) {
                DLog.e(this@DPushManager, "getGlobalDataJsonArray cannot find value of [${key}]")
                JSONArray()
            }
        }
    }




    // -----------------------------------------------------------------




    fun savePushData(remoteMessage: Map<String, String>) {
        // The payload map becomes one JSON object and is appended to the stored array, which is
        // re-read and rewritten on every call.
        val pushData: JSONObject = JSONObject(remoteMessage)
        var pp = JSONArray()
        val recvData = DGlobalDataUtil.getPreferenceString(App.instance, PREF_PUSH_RECV_DATA)
        if (!recvData.isNullOrEmpty() && recvData.isNotEmpty() && recvData.length > 0) pp = JSONArray(recvData)
        //이것을 JSONArray
        pp.put(pushData)
        DGlobalDataUtil.setPreferenceString(App.instance, PREF_PUSH_RECV_DATA, pp.toString())
    }

    fun getPushListD(): String {
        val strPushList = DGlobalDataUtil.getPreferenceString(App.instance, PREF_PUSH_RECV_DATA)
        // Parsing and re-serialising returns the stored array in JSON form, or "[]" when nothing
        // is saved.
        return if(!strPushList.isNullOrEmpty() && strPushList.isNotEmpty() && strPushList.length>0) JSONArray(strPushList).toString()
        else JSONArray().toString()
    }

    fun clearPushListD() {
        // Stores an empty string, which the readers treat as no saved payloads.
        DGlobalDataUtil.setPreferenceString(App.instance, PREF_PUSH_RECV_DATA, "")
    }

    /**
     * Returns "" until the initPush callback has delivered a token.
     */
    fun getPushTokenIDD(): String {

        //  FCM or GCM Token ID 값을 전달
        return fcmToken
    }

    /**
     * Each call appends one rule, an array of [name, value] pairs such as
     * [["key","[X]"],["toString"," #end"]]. Rules accumulate until clearPushParseInfoD and are
     * applied in the order they were added.
     */
    fun setPushParseInfoD(aPushParseInfo: Array<Array<String>>) {
        val paInfo: JSONArray = JSONArray(aPushParseInfo)
        var pp = JSONArray()
        val piData: String? = DGlobalDataUtil.getPreferenceString(App.instance, PREF_PUSH_LINK_INFO)
        if(!piData.isNullOrEmpty() && piData.isNotEmpty() && piData.length>0){
            pp = JSONArray(piData )
        }//이것을 JSONArray
        pp.put(paInfo)

        DGlobalDataUtil.setPreferenceString(App.instance, PREF_PUSH_LINK_INFO, pp.toString())
    }

    fun getPushParseInfo(): JSONArray {
        // An empty or missing preference yields no rules, so parseNotificationMsg returns the text
        // unchanged.
        val piData = DGlobalDataUtil.getPreferenceString(App.instance, PREF_PUSH_LINK_INFO)
        return if(!piData.isNullOrEmpty() && piData.isNotEmpty() && piData.length>0) JSONArray(piData)
        else JSONArray()
    }

    fun clearPushParseInfoD() {
        // Clearing the rules empties the string that getPushParseInfo checks before parsing.
        DGlobalDataUtil.setPreferenceString(App.instance, PREF_PUSH_LINK_INFO, "")
    }
}
