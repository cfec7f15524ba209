package com.dalleria.mtranskey.config

import android.content.Context
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.crypto.PayloadEncryptor
import com.dalleria.mtranskey.style.TextKeyStyle
import com.dalleria.mtranskey.util.MaskXorDecoder
import com.dalleria.mtranskey.util.localizing
import org.json.JSONObject

/**
 * 현재 언어에 맞는 글자와 스타일을 담고 있는 설정입니다.
 * 이름에 맞는 스타일이 없으면 기본 이름의 스타일을, 그것도 없으면 새 TextKeyStyle 값을 사용합니다.
 */
class LocalizedLabel()
{
    var text: String? = null
    var style: TextKeyStyle = TextKeyStyle()

    constructor(context: Context, json: JSONObject, transkey: MTranskey) : this() {
        parse(context, json, transkey)
    }

    private fun parse(context: Context, json: JSONObject, transkey: MTranskey)
    {
        val styleKey = json.optString(MaskXorDecoder.decode(""))
        style = transkey.style.textStyles[styleKey] ?: transkey.style.textStyles[PayloadEncryptor.xorDecode("")] ?: TextKeyStyle()

        text = try {
            val key = json.getString(MaskXorDecoder.decode(""))
            localizing(key, transkey.localize)
        } catch (e: Exception) { null }

    }
}
