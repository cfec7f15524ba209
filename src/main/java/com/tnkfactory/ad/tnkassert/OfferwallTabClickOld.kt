/*
 * Holds one offerwall tab click record (user and unit ids, four freeChargingStation and four
 * participationList integers, and refererTab) and turns it into a JSON body. The instance postData
 * delegates to the companion postData, which fills a string template: the three string fields pass
 * through jsonEscape and the eight integers are written bare. makeOpenSearchMappingSchema prints a
 * matching OpenSearch mapping with keyword for strings and integer for counts.
 */
package com.tnkfactory.ad.tnkassert

/** 오퍼월-탭 클릭 */
data class OfferwallTabClickOld(
    val userId: String,
    val unitId: String,

    val freeChargingStation1: Int,      // freeChargingStation1 가 해당 event 일 때의 값
    val freeChargingStation2: Int,      // freeChargingStation2 가 해당 event 일 때의 값
    val freeChargingStation3: Int,      // freeChargingStation3 가 해당 event 일 때의 값
    val freeChargingStation4: Int,      // freeChargingStation4 가 해당 event 일 때의 값

    val participationList1: Int,           // participationList1 가 해당 event 일 때의 값
    val participationList2: Int,           // participationList2 가 해당 event 일 때의 값
    val participationList3: Int,           // participationList3 가 해당 event 일 때의 값
    val participationList4: Int,           // participationList4 가 해당 event 일 때의 값
    val refererTab: String
) : AssertData() {
    /**
     * Companion helpers need no instance, so the mapping can be printed on its own.
     */
    companion object {
        // OpenSearch 인덱스 매핑 스키마 출력
        @Suppress("unused")
        fun makeOpenSearchMappingSchema() {
            // Field names and types here must match the keys written by postData; trimIndent
            // strips the shared indentation before printing.
            println(
                """
                {
                    "mappings": {
                        "properties": {
                            "userId": {
                                "type": "keyword"
                            },
                            "unitId": {
                                "type": "keyword"
                            },
                            "freeChargingStation1": {
                                "type": "integer"
                            },
                            "freeChargingStation2": {
                                "type": "integer"
                            },
                            "freeChargingStation3": {
                                "type": "integer"
                            },
                            "freeChargingStation4": {
                                "type": "integer"
                            },
                            "participationList1": {
                                "type": "integer"
                            },
                            "participationList2": {
                                "type": "integer"
                            },
                            "participationList3": {
                                "type": "integer"
                            },
                            "participationList4": {
                                "type": "integer"
                            },
                            "refererTab": {
                                "type": "keyword"
                            }
                        }
                    }
                }
            """.trimIndent()
            )
        }

        /**
         * Integers are written unquoted, so they become JSON numbers, negatives included; only the
         * string fields are quoted and escaped.
         */
        fun postData(data: OfferwallTabClickOld): String {
            return """
                {
                    "userId": "${jsonEscape(data.userId)}",
                    "unitId": "${jsonEscape(data.unitId)}",
                    "freeChargingStation1": ${data.freeChargingStation1},
                    "freeChargingStation2": ${data.freeChargingStation2},
                    "freeChargingStation3": ${data.freeChargingStation3},
                    "freeChargingStation4": ${data.freeChargingStation4},
                    "participationList1": ${data.participationList1},
                    "participationList2": ${data.participationList2},
                    "participationList3": ${data.participationList3},
                    "participationList4": ${data.participationList4},
                    "refererTab": "${jsonEscape(data.refererTab)}"
                }
            """.trimIndent()
        }

        // JSON 문자열 값으로 넣을 수 있도록 따옴표, 역슬래시, 제어 문자 이스케이프
        private fun jsonEscape(value: String): String = buildString {
            // Walks UTF-16 chars one by one, so non-ASCII text is copied through unchanged.
            for (ch in value) {
                when {
                    // For example, a"b becomes a\"b inside the quotes.
                    ch == '"' -> append("\\\"")
                    ch == '\\' -> append("\\\\")
                    ch < ' ' -> append(String.format("\\u%04x", ch.code))
                    else -> append(ch)
                }
            }
        }
    }

    /**
     * Fixed document name returned for every record of this type.
     */
    override fun getDocName() = "offerwalltabclick"

    override fun postData(): String {
        // Uses the companion builder, so the instance and static forms return the same string.
        return postData(this)
    }

}
