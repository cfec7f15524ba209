/*
 * Wraps an Apache MINA NIO socket connector in an abstract base that connects to a configured host
 * and port, sends GwPacket objects through a codec filter and hands decoded packets to a subclass.
 * Callers set the target with initNetowrkInfo, then call connect, which blocks for up to
 * CONNECTION_TIMEOUT and stores the session that sendRequest and netDisconnect use. MINA calls
 * back into this class as the session handler: messageReceived filters packets and passes them to
 * onResponseData. Failures are reported through onDisconnected and onNetworkError, and
 * isConnecting is cleared on every success and failure path of connect.
 */
package com.obvatro.widget.network.socket

import com.obvatro.manager.DLog
import com.obvatro.widget.network.packet.GwPacket
import com.obvatro.widget.network.socket.codec.SocketCodecFactory
import com.obvatro.widget.network.utils.NetReqOptions
import com.obvatro.widget.network.utils.NetStatus
import com.obvatro.widget.network.utils.NetUtils

import java.net.InetSocketAddress

import org.apache.mina.core.RuntimeIoException
import org.apache.mina.core.future.ConnectFuture
import org.apache.mina.core.service.IoHandlerAdapter
import org.apache.mina.core.session.IdleStatus
import org.apache.mina.core.session.IoSession
import org.apache.mina.filter.codec.ProtocolCodecFilter
import org.apache.mina.transport.socket.SocketConnector
import org.apache.mina.transport.socket.nio.NioSocketConnector

abstract class AsyncSocketNetwork() : IoHandlerAdapter()
{
    companion object
    {
        const val CLASS_TAG = "AsyncSocketNetwork"
    }

    // Network
    var TARGET_SERVER : String? = null
    var ENCODING : String? = null
    var HOST : String? = null
    var PORT = 0

    var CONNECTION_TIMEOUT = 30000
    var READ_TIMEOUT = 15000

    var isConnecting = false

    // network
    var connectFuture: ConnectFuture? = null
    internal val connector: SocketConnector = NioSocketConnector()
    internal var session: IoSession? = null

    abstract fun requestData(tag: String?, packet: GwPacket?, key: String?, data: Any?, options: NetReqOptions?)

    init {
        // The codec must be on the chain before any connect, so that written GwPackets are encoded
        // and incoming bytes reach messageReceived already decoded, where they are cast to
        // GwPacket.
        connector.filterChain.addLast("codec", ProtocolCodecFilter(SocketCodecFactory(true)))
        // With this object as handler, MINA's session events reach the overrides below.
        connector.handler = this
    }

    /**
     * Logs the bytes as a hex dump with 16 bytes per row and a character column. For example, 20
     * bytes give nRowSize 1 and remainder 4, so row 0 prints 16 bytes and row 1 prints 4 with
     * padding. With exactly 32 bytes the remainder is 0, so the extra pass breaks at once.
     */
    fun SetPrintDump(byteArray: ByteArray)
    {
        val nSizePacket = byteArray.size
        var nColumnSize = 16
        // Row 출력 작업.
        val nRowSize = nSizePacket / nColumnSize
        val nRowRemainder = nSizePacket % nColumnSize

        DLog.d(CLASS_TAG, java.lang.String.format("<Packet> --------------- Packet Dump nSizePacket = [%d]\n", nSizePacket))
        for (nRow in 0 until nRowSize + 1) {
            if (nRow == nRowSize) {
                nColumnSize = nRowRemainder
                if (nColumnSize <= 0) break
            }

            // The fixed 16 is correct because nColumnSize only shrinks on the last row.
            val offset = nRow * 16 // src의 시작 index
            val temp = ByteArray(nColumnSize)

            System.arraycopy(byteArray, offset, temp, 0, nColumnSize)

            // 16진수 대량 출력 작업..
            var strTemp = ""
            for (i in 0..15) {
                if (i < nColumnSize) {
                    strTemp += java.lang.String.format("%02X ", temp[i])
                } else {
                    strTemp += "   "
                }
            }

            // 16진수 유니코드 출력 작업.
            strTemp += "  | "
            var sChar: Char
            for (i in 0..15) {
                if (i < nColumnSize) {
                    sChar = temp[i].toChar()
                    // Kotlin bytes are signed, so the >= 32 test also rejects 0x80 and above.
                    // Those bytes print as dots, as do control characters and 0x7F.
                    if (temp[i] >= 32 && temp[i] != 0x1A.toByte() && temp[i] != 0x7F.toByte() && temp[i] != 0x1F.toByte() && temp[i] != (-2).toByte())
                        strTemp += java.lang.String.format("%s", sChar)
                    else
                        strTemp += "."
                } else {
                    strTemp += "   "
                }
            }

            DLog.d(CLASS_TAG, java.lang.String.format("<Packet> [%03d] : [%s]\n", nRow, strTemp))
        }

    }

    /**
     * Formats each byte as two lowercase hex digits followed by a space. For example, bytes 1 and
     * -1 give "01 ff ".
     */
    open fun byteArrayToHex(a: ByteArray): String {
        val sb = StringBuilder()
        for (b in a)
            sb.append(String.format("%02x ", b))
        return sb.toString()
    }

    fun connect(): Boolean {
        if (NetUtils.isAvailableNetwork()) {
            // An existing live session is reused rather than replaced.
            if (isConnected())
            {
                DLog.e(CLASS_TAG, "[SOCKET] NETWORK already connected...")
                return true
            }

            isConnecting = true

            DLog.e(CLASS_TAG, "[SOCKET] NETWORK will connect with [" + HOST + "], [" + PORT + "]")

            try {
                this.connectFuture =
                    this.connector.connect(InetSocketAddress(this.HOST, this.PORT))

                // Blocks the calling thread for up to CONNECTION_TIMEOUT milliseconds. If the
                // attempt has not finished by then, the session is null and the pending attempt is
                // cancelled. If the attempt failed, getSession throws RuntimeIoException, which is
                // caught below.
                this.connectFuture?.awaitUninterruptibly(this.CONNECTION_TIMEOUT.toLong())
                this.session = this.connectFuture?.getSession()
                if (this.session == null) {
                    this.connectFuture?.cancel()
                    isConnecting = false
                    onDisconnected()
                    onNetworkError(NetStatus.CANT_FIND_NETWORK, "")
                    return false
                }
            } catch (e: RuntimeIoException) {
                isConnecting = false
                onDisconnected()
                onNetworkError(NetStatus.CANT_FIND_NETWORK, "")
                return false
            } catch (e: IllegalArgumentException) {
                isConnecting = false
                onDisconnected()
                onNetworkError(NetStatus.CANT_FIND_NETWORK, "")
                return false
            }

            isConnecting = false
            var strConnect = "[SOCKET] NETWORK connected  Successfully!!"
            DLog.e(CLASS_TAG, strConnect)


            return true
        } else {
            isConnecting = false
            onNetworkError(NetStatus.NETWORK_UNAVAILABLE, "")
            return false
        }
    }

    /**
     * Only notifies the subclass. The session is not closed or cleared here.
     */
    override fun exceptionCaught(session: IoSession, cause: Throwable) {
        isConnecting = false
        cause.printStackTrace()
        DLog.e(CLASS_TAG, "// [SOCKET] NETWORK  session exceptionCaught msg[" + cause.localizedMessage + "]")
        onDisconnected()

    }

    fun isConnected(): Boolean =
        if (this.session != null && this.session!!.isConnected()) true else false


    abstract fun onDisconnected()

    abstract fun onResponseData(packet: GwPacket?)

    abstract fun onNetworkError(status: NetStatus?, strMsg: String?)

    /**
     * Ignored while connected, so the target cannot change under a live session. For example, a
     * timeout of 30000 gives a 30000 ms connect timeout and a READ_TIMEOUT of 30, which
     * sessionOpened uses as seconds.
     */
    fun initNetowrkInfo(targetServer: String?, host: String?, port: Int, timeout: Int, encoding: String?) {
        if (isConnected())
            return

        this.TARGET_SERVER = targetServer
        this.HOST = host
        this.PORT = port
        this.ENCODING = encoding
        this.CONNECTION_TIMEOUT = timeout
        this.READ_TIMEOUT = timeout / 1000
    }

    /**
     * Synchronized on this instance, together with sendRequest, so that receiving and sending do
     * not interleave.
     */
    @Synchronized
    override fun messageReceived(session: IoSession, message: Any) {


        val packet = message as GwPacket
        val pData = packet.data

        val pResultLen = pData!!.size
        // Packets with empty data are dropped silently.
        if (pResultLen > 0)
        {
            // packets with FCTL 80 are not passed on to onResponseData
            if (packet.fCTL.toInt() == 80)
            {
                return
            }
            onResponseData(packet)
        }
    }

    override fun messageSent(session: IoSession, message: Any) {}

    /**
     * closeNow closes the session immediately without waiting for queued writes. Clearing the
     * session afterwards makes isConnected false and makes sendRequest report an error.
     */
    fun netDisconnect() {
        isConnecting = false
        if( this.session != null ) {
            this.session?.closeNow()
            DLog.e(CLASS_TAG, "[SOCKET] NETWORK connection onDisconnected!!")
            this.session = null
        }
    }

    @Synchronized
    fun sendRequest(packet: GwPacket) {
        try {
            if( this.session != null ) {
                // The MINA write is asynchronous, so a write that later fails is not reported
                // here. Exceptions thrown synchronously are only printed.
                this.session?.write(packet)
            } else {
                onNetworkError(NetStatus.NETWORK_CONNECTION_ERROR, "Network error")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun sessionClosed(session: IoSession) {
        DLog.i(CLASS_TAG, "[SOCKET] NETWORK SessionClosed Total " + session.getReadBytes() + " byte(s)")
    }

    override fun sessionIdle(session: IoSession, status: IdleStatus) {
        DLog.i(CLASS_TAG, "[SOCKET] NETWORK SessionIdle state[" + status + "], Request Packets Count[")
    }

    override fun sessionOpened(session: IoSession) {
        // Sets the reader idle time in seconds, so sessionIdle fires after READ_TIMEOUT seconds
        // without incoming data.
        session.config.setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT)
        session.setAttribute("DELEGATE", this)
    }
}
