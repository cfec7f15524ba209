/*
 * Holds one sponsorship detail-screen action, which adds title key, ad type, tab name key and area
 * to the click fields, and serializes it as a JSON document under the name from getDocName. The
 * instance postData hands itself to the companion's postData, which escapes each string field and
 * writes rank as a plain number. makeOpenSearchMappingSchema prints the matching OpenSearch
 * mapping, keyword for every string and integer for rank. A field added to the constructor has to
 * be added to both the mapping text and the JSON template, since neither is built from the class.
 */
package com.tnkfactory.ad.tnkassert

data class SponsorshipDetailAction(
    val userId: String,
    val unitId: String,
    val itemId: String,
    val creativesId: String,
    val refererTab: String,
    val itemTitleKey: String,
    val itemAdType: String,
    val tabNameKey: String,
    val rank: Int,
    val area: String
) : AssertData() {
    override fun getDocName(): String {
        return "sponsorshipdetailaction"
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
            "itemTitleKey": {
                "type": "keyword"
            },
            "itemAdType": {
                "type": "keyword"
            },
            "tabNameKey": {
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
}"""
            // The mapping is only printed to standard output; this code does not send it anywhere.
            println(mappings)
        }

        // Escapes a value for use inside a JSON string literal
        private fun jsonEscape(value: String): String {
            // The replace order matters: backslashes first, then quotes, so an input a"b becomes
            // a\"b rather than a\\"b, which would close the JSON string early. Newline, carriage
            // return and tab become two-character escapes.
            return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
        }

        fun postData(data: SponsorshipDetailAction): String {
            // The ten keys follow the constructor order. Every string is quoted and escaped, while
            // rank is inserted bare to match its integer mapping, so a rank of 3 with area top
            // gives "rank": 3, "area": "top".
            return """
                {
                    "userId": "${jsonEscape(data.userId)}",
                    "unitId": "${jsonEscape(data.unitId)}",
                    "itemId": "${jsonEscape(data.itemId)}",
                    "creativesId": "${jsonEscape(data.creativesId)}",
                    "refererTab": "${jsonEscape(data.refererTab)}",
                    "itemTitleKey": "${jsonEscape(data.itemTitleKey)}",
                    "itemAdType": "${jsonEscape(data.itemAdType)}",
                    "tabNameKey": "${jsonEscape(data.tabNameKey)}",
                    "rank": ${data.rank},
                    "area": "${jsonEscape(data.area)}"
                }
            """.trimIndent()
        }
    }
}
