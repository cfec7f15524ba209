package com.obvatro.widget.network.socket.codec

import org.apache.mina.core.session.IoSession
import org.apache.mina.filter.codec.ProtocolCodecFactory
import org.apache.mina.filter.codec.ProtocolDecoder
import org.apache.mina.filter.codec.ProtocolEncoder

/**
 * 위젯 시세 소켓의 코덱: 요청은 SocketRequestEncoder, 응답은 SocketResponseDecoder.
 * [client] 이면 세션마다 새 디코더를 쓴다 (디코더가 파싱 상태를 들고 있기 때문).
 */
class SocketCodecFactory(private val client: Boolean) : ProtocolCodecFactory {
    private val encoder = SocketRequestEncoder()
    private val sharedDecoder = SocketResponseDecoder()

    override fun getEncoder(session: IoSession?): ProtocolEncoder = encoder

    override fun getDecoder(session: IoSession?): ProtocolDecoder = if (client) SocketResponseDecoder() else sharedDecoder
}
