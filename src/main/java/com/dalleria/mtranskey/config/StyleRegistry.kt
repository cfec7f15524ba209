package com.dalleria.mtranskey.config

import com.dalleria.mtranskey.style.DefaultKeyStyle
import com.dalleria.mtranskey.style.TableKeyStyle
import com.dalleria.mtranskey.style.TextKeyStyle
import com.dalleria.mtranskey.style.KeyStyleLite

/**
 * 키패드에서 사용하는 스타일들을 종류별로 담아둔 보관함입니다.
 * 스타일 이름을 기준으로 스타일을 찾아 쓸 수 있습니다.
 */
class StyleRegistry
{
    /**
     * 키 블록에 적용하는 뷰 스타일 모음입니다.
     * 스타일 이름을 넣으면 해당 뷰 스타일을 꺼내 볼 수 있습니다.
     */
    var viewStyles: HashMap<String, KeyStyleLite> = hashMapOf()

    var editStyles: HashMap<String, DefaultKeyStyle> = hashMapOf()

    var tableStyles: HashMap<String, TableKeyStyle> = hashMapOf()

    /**
     * 라벨 텍스트에 적용하는 스타일 모음입니다.
     * 스타일 이름으로 찾아 적용할 수 있습니다.
     */
    var textStyles: HashMap<String, TextKeyStyle> = hashMapOf()
}
