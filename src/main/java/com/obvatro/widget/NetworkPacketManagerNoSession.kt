package com.obvatro.widget

import com.google.gson.JsonParser
import com.obvatro.widget.network.SocketNetworkListener
import com.obvatro.widget.network.SocketNetworkManager
import com.obvatro.widget.network.packet.builder.StockgPacketBuilder
import com.obvatro.widget.network.utils.NetReqOptions
import com.obvatro.widget.network.utils.NetStatus

/**
 * 로그인 세션 없이 시세 서버에 TR 하나를 보내고, 응답을 [SocketNetworkListener] 로 받는다.
 */
object NetworkPacketManagerNoSession {
    private const val TIMEOUT = 10000

    /**
     * [jsonData] 로 요청 패킷을 만들어 [ip]:[port] 로 보낸다. 응답은 [status] 이름을 otherInfo 로 달고 돌아온다.
     * 요청을 만들 수 없으면 NETWORK_CONNECTION_ERROR 를 알린다.
     */
    fun requestTr(ip: String, port: Int, useSsl: Boolean, jsonData: String, encoding: String, listener: SocketNetworkListener, status: NetStatus) {
        val json = JsonParser.parseString(jsonData).asJsonObject
        val packet = StockgPacketBuilder("", json).build()
        if (packet == null) {
            listener.onNetworkError(NetStatus.NETWORK_CONNECTION_ERROR, "request build failed")
            return
        }
        val manager = SocketNetworkManager()
        manager.setListener(listener)
        manager.initNetowrkInfo("NOSESSION", ip, port, TIMEOUT, encoding)
        manager.requestData(json.get("trid")?.asString ?: "", packet, status.name, null, NetReqOptions())
    }
}
