package com.obvatro.manager

/** Names and types of the core events the app sends. */
object DSystemConst {
    /** A certificate provider's result: its event name and the core event type that carries it. */
    const val CORE_EVENT_STR_CERT_PROVIDER = DCertificationManager.KEY_EVENT_ON_RESULT_CERT_PROVIDER
    const val CORE_EVENT_CERT_PROVIDER = 1003
}
