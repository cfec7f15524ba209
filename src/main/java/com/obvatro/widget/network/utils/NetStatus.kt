package com.obvatro.widget.network.utils

/**
 * Kinds of network failure; no success value exists here.
 */
enum class NetStatus {
    NETWORK_CONNECTION_ERROR,
    TIMEOUT_RESPONSE_WAITING,
    CANT_FIND_NETWORK,
    NETWORK_UNAVAILABLE,
    NETWORK_DISCONNECTED,
    // 세션 없이 보낸 요청의 응답 수신
    W_RECEIVED_EURC
}
