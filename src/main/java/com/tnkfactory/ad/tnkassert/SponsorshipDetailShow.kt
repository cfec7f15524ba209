/*
 * Represents one sponsorship detail show event as a record and turns it into JSON. The companion
 * prints a schema that maps the seven properties to types: keyword for every string and integer
 * for rank. It also builds a JSON body from an instance, escaping each string value. The instance
 * override delegates to that builder, so the field names in the body match the printed mapping.
 */
package com.tnkfactory.ad.tnkassert

data class SponsorshipDetailShow (
    val userId  : String,   // 유저 Id
    val unitId  : String,   // Unit Id
    val itemId  : String,   // Item Id
    val creativesId : String,   // Creatives Id
    val refererTab  : String,   // Referer Tab
    val rank    : Int,      // Sponsorship Rank (Unit 내 순위)
    val area    : String
) : AssertData() {

    companion object {
        /**
         * Only prints the mapping JSON to standard output and returns nothing. Its keys match the
         * ones postData writes.
         */
        fun makeOpenSearchMappingSchema() {
            val mappings = """
                {
                    "mappings": {
                        "properties": {
                            "userId": {
                                "type": "keyword"
                            },
                            "unitId": {
                                "type": "keyword"
                            },
                            "itemId": {
                                "type": "keyword"
                            },
                            "creativesId": {
                                "type": "keyword"
                            },
                            "refererTab": {
                                "type": "keyword"
                            },
                            "rank": {
                                "type": "integer"
                            },
                            "area": {
                                "type": "keyword"
                            }
                        }
                    }
                }
            """.trimIndent()
            println(mappings)
        }

        // Escapes a value so it can be placed inside a JSON string literal
        private fun escapeJson(value: String): String {
            // Backslashes are replaced first so that the backslash added before a quote is not
            // doubled afterwards. This way input a"b becomes a\"b rather than a\\"b.
            return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
        }

        fun postData(data: SponsorshipDetailShow): String {
            // rank is written unquoted so it is a JSON number, matching the integer mapping.
            // trimIndent strips the leading whitespace the template lines share.
            return """
                {
                    "userId": "${escapeJson(data.userId)}",
                    "unitId": "${escapeJson(data.unitId)}",
                    "itemId": "${escapeJson(data.itemId)}",
                    "creativesId": "${escapeJson(data.creativesId)}",
                    "refererTab": "${escapeJson(data.refererTab)}",
                    "rank": ${data.rank},
                    "area": "${escapeJson(data.area)}"
                }
            """.trimIndent()
        }
    }

    override fun getDocName(): String {
        return "sponsorshipdetailshow"
    }

    /**
     * Delegates to the companion builder, so both calls produce the same text.
     */
    override fun postData(): String {
        return postData(this)
    }
}
