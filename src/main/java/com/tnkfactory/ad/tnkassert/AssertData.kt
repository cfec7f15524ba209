package com.tnkfactory.ad.tnkassert

/**
 * 통계 이벤트: 색인 문서 이름과 보낼 JSON 본문.
 */
abstract class AssertData {
    abstract fun getDocName(): String

    abstract fun postData(): String
}
