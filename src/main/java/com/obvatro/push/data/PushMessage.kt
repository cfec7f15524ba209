/*
 * Carries a push message's fields and converts them into a launch intent for the main activity and
 * into JSON for the app. Intent extras and JSON keys share names, so toPushJSONObject rebuilds
 * from such an intent the JSON toJSONObjectForApp produces, plus any action.
 */
package com.obvatro.push.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.json.JSONObject

data class PushMessage(
    val uniqueMsgID: String = "",
    val msgType: String = "",
    val msg: String = "",
    val mapp: String = "",
    val smplMapp: String = "",
    val msgTitle: String = "",
    val imageUrl: String = "",
    val linkData: String = "",
    val extraData: String = "",
    val button1Text: String? = null,
    val button2Text: String? = null,
    val button3Text: String? = null
)

/**
 * Builds on the content intent and adds the numeric message id and the chosen action;
 * toPushJSONObject reads the action back but not pushMsgID.
 */
fun PushMessage.asActionIntent(context: Context, pushMsgId: Int, action: String): Intent {
    val intent = asContentIntent(context)
    intent.putExtra("pushMsgID", pushMsgId)
    intent.putExtra("action", action)

    return intent
}

fun PushMessage.asContentIntent(context: Context): Intent {
    val mainActivity = Intent(Intent.ACTION_MAIN)
    mainActivity.addCategory(Intent.CATEGORY_LAUNCHER)
    // Explicit launcher intent targeting the activity by class name inside the calling app's
    // package.
    mainActivity.component = ComponentName(context.packageName, "com.obvatro.HeroMtsMainActivity")
    // SINGLE_TOP delivers the intent to onNewIntent when the activity is already on top instead of
    // creating another instance.
    mainActivity.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    mainActivity.putExtra("ExternalStart", true)
    mainActivity.putExtra("msgId", this.uniqueMsgID)
    mainActivity.putExtra("msgType", this.msgType)
    mainActivity.putExtra("msg", this.msg)
    mainActivity.putExtra("mapp", this.mapp)
    mainActivity.putExtra("smpl_mapp", this.smplMapp)
    mainActivity.putExtra("title", this.msgTitle)

    mainActivity.putExtra("linkData", this.linkData)
    mainActivity.putExtra("extraData", this.extraData)

    return mainActivity
}

fun PushMessage.toJSONObjectForApp(): JSONObject {
    val data = JSONObject()

    data.put("msgId", this.uniqueMsgID)
    data.put("msg", this.msg)
    data.put("msgType", this.msgType)
    data.put("mapp", this.mapp)
    data.put("smpl_mapp", this.smplMapp)
    data.put("title", this.msgTitle)

    data.put("linkData", this.linkData)
    data.put("extraData", this.extraData)

    return data
}

fun Intent.toPushJSONObject(): JSONObject {
    val data = JSONObject()

    // getStringExtra returns null for missing extras, and org.json's put with a null value removes
    // the key, so absent extras become absent keys.
    data.put("msgId", this.getStringExtra("msgId"))
    data.put("msg", this.getStringExtra("msg"))
    data.put("msgType", this.getStringExtra("msgType"))
    data.put("mapp", this.getStringExtra("mapp"))
    data.put("smpl_mapp", this.getStringExtra("smpl_mapp"))
    data.put("title", this.getStringExtra("title"))

    data.put("linkData", this.getStringExtra("linkData"))
    data.put("extraData", this.getStringExtra("extraData"))

    val action = this.getStringExtra("action")

    if (action != null) {
        data.put("action", action)
    }
    return data
}
