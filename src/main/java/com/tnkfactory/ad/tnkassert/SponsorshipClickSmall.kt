/*
 * Holds one sponsorship click event (user, unit, item, creative, referring tab and rank) and
 * serializes it as a JSON document under the name from getDocName. The instance postData passes
 * itself to the companion's postData, which fills a JSON template with the escaped string fields
 * and the rank. makeOpenSearchMappingSchema prints an OpenSearch mapping with keyword for the
 * strings and integer for rank, and its property names must stay in step with the template's keys.
 */
package com.tnkfactory.ad.tnkassert

data class SponsorshipClickSmall(
    val userId: String,
    val unitId: String,
    val itemId: String,
    val creativesId: String,
    val refererTab: String,
    val rank: Int
) : AssertData() {
    override fun getDocName(): String {
        return "sponsorshipclicksmall"
    }

    override fun postData(): String {
        return Companion.postData(this)
    }

    companion object {
        fun makeOpenSearchMappingSchema() {
            val mappings = """{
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
            }
        }
    }
}"""
            println(mappings)
        }

        // Escapes a value for use inside a JSON string literal
        private fun jsonEscape(value: String): String {
            // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b; in the
            // reverse order the backslash added for the quote would be doubled too, giving a\\"b,
            // which ends the string early.
            return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
        }

        fun postData(data: SponsorshipClickSmall): String {
            // Rank is written unquoted, so a rank of 3 gives "rank": 3 and matches the integer
            // mapping; trimIndent removes the shared indentation and the blank first and last
            // lines.
            return """
                {
                    "userId": "${jsonEscape(data.userId)}",
                    "unitId": "${jsonEscape(data.unitId)}",
                    "itemId": "${jsonEscape(data.itemId)}",
                    "creativesId": "${jsonEscape(data.creativesId)}",
                    "refererTab": "${jsonEscape(data.refererTab)}",
                    "rank": ${data.rank}
                }
            """.trimIndent()
        }
    }
}
