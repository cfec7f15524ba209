package com.obvatro.interfaces

import com.obvatro.App

/**
 * 콜백 구현체
 * @param isSymbolResource 콜백 타입
 * @param symbolMsg 콜백 타입 심볼 메시지
 * @param defaultMsg 기본 메시지
 * @param prefixMsg 프리픽스 메시지
 */
class UnzipProgressCallback constructor(
        private val isSymbolResource: Boolean,
        private val symbolMsg: String,
        private val defaultMsg: String,
        private val prefixMsg: String,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // 콜백 타입 분기
        if(isSymbolResource){
            App.mainActivity.postEvent(2, 0, symbolMsg)
        } else {
            // 문자열 비어있는지 여부
            val progressMsg = if (defaultMsg.isEmpty()) "" else "$defaultMsg$prefixMsg($progress%)"

            // 메시지를 전달
            App.mainActivity.postEvent(1, 0, progressMsg)
        }
    }
}
