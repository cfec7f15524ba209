package com.dalleria.mtranskey.config

import com.dalleria.mtranskey.style.TextKeyStyle

/**
 * 라벨, 스타일, 태그와 키 블록 목록을 담는 설정입니다.
 */
class KeySet
{
    var label: String = ""
    var style: TextKeyStyle = TextKeyStyle()
    var tag: String = ""

    var blocks: Array<KeyBlock> = arrayOf()
}
