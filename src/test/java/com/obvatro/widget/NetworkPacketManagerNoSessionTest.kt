/*
 * Sends a request through NetworkPacketManagerNoSession to a one-connection loopback socket
 * server. It checks that the listener receives both the reply and a realtime packet that arrives
 * in the same write. The server thread reads one GwPacket header and body, echoes them back
 * unchanged and appends a realtime packet. A latch of 2 holds the test until both callbacks have
 * run.
 */
package com.obvatro.widget

import com.obvatro.widget.network.SocketNetworkListener
import com.obvatro.widget.network.packet.GwPacket
import com.obvatro.widget.network.packet.Realtime
import com.obvatro.widget.network.utils.NetReqOptions
import com.obvatro.widget.network.utils.NetStatus
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkPacketManagerNoSessionTest {

    @Test
    fun an_in_out_request_gets_its_reply_and_the_realtime_packet_sent_with_it() {
        val received = mutableListOf<String>()
        val done = CountDownLatch(2)
        // Port 0 picks a free port, and the loopback address with a backlog of 1 accepts just the
        // one client.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            // The quote server answers with the request's own transaction and a realtime packet, in one write.
            thread(isDaemon = true) {
                server.accept().use { s ->
                    val input = DataInputStream(s.getInputStream())
                    val head = ByteArray(GwPacket.HEADER_LENGTH).also { input.readFully(it) }
                    // The body length is the five characters at offset 7 of the header, read as a
                    // number. For example, '00042' there means 42 more bytes follow.
                    val body = ByteArray(String(head, 7, 5).toInt()).also { input.readFully(it) }
                    val realtime = GwPacket().apply {
                        // The realtime packet has control value 77, session byte 'R', and a body
                        // holding one Realtime record of kind 'S' with the data '005930'.
                        fCTL = 77
                        fSES = 'R'.code.toByte()
                        data = Realtime().apply { rKND = 'S'.code.toByte(); data = "005930".toByteArray() }.toByteArray()
                    }
                    // Sending both packets in a single write means the client has to split them
                    // out of one read.
                    s.getOutputStream().write(head + body + realtime.toByteArray())
                }
            }
            val listener = object : SocketNetworkListener {
                override fun onNetworkError(status: NetStatus?, message: String?) {}
                // Records the transaction code and otherInfo. The expected otherInfo is the status
                // name passed to requestTr.
                override fun onReceiveNetworkData(trCode: String?, otherInfo: String?, packet: GwPacket?, netOptions: NetReqOptions?) {
                    received.add("$trCode $otherInfo"); done.countDown()
                }
                override fun onReceiveRealtimeNetworkData(packet: GwPacket?) {
                    received.add(String(Realtime.parse(packet!!.data!!)[0].data!!)); done.countDown()
                }
            }
            NetworkPacketManagerNoSession.requestTr("127.0.0.1", server.localPort, false,
                """{"trid":"0101","scrn":"0101","trnm":"quote","realtime":false,"in":{"9001":"005930"},"out":["10"]}""",
                "UTF-8", listener, NetStatus.W_RECEIVED_EURC)
            // Fails if both callbacks have not arrived within 10 seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS))
        }
        // The reply must be recorded before the realtime packet.
        assertEquals(listOf("0101 W_RECEIVED_EURC", "005930"), received)
    }
}
