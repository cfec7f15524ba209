package com.dalleria.mtranskey.util

/** What a licence check asks for: a valid licence, or also the licensed option of that name. */
enum class CheckMode {
    LICENSE, SCHEMA
}
