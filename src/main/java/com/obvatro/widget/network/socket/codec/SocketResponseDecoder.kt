/*
 * Splits a MINA byte stream into GwPacket objects. Each packet starts with a 12-byte header whose
 * bytes 7 to 11 give the following length as decimal text. doDecode waits until the whole header
 * plus body is buffered, passes those bytes to GwPacket.parse and writes the result out. Progress
 * between calls is kept in the decoder's own fields, so a partly received packet resumes on the
 * next call.
 */
package com.obvatro.widget.network.socket.codec

import com.obvatro.widget.network.packet.GwPacket
import com.obvatro.widget.network.socket.AsyncSocketNetwork

import java.io.UnsupportedEncodingException

import kotlin.text.Charsets

import org.apache.mina.core.buffer.IoBuffer
import org.apache.mina.core.session.IoSession
import org.apache.mina.filter.codec.CumulativeProtocolDecoder
import org.apache.mina.filter.codec.ProtocolDecoderOutput

class SocketResponseDecoder : CumulativeProtocolDecoder() {

    private lateinit var delegate: AsyncSocketNetwork
    /**
     * Set once the current packet's header is parsed, so a later call skips straight to the length
     * check; cleared after each packet or error.
     */
    private var readHead = false
    private var readBody = false
    private var readTail = false

    /**
     * Full length of the pending packet, header included; zero when no packet is pending.
     */
    var bodyLen = 0
    var headLen = 0
    var tailLen = 0
    private var mPacketLength = 0

    private var mState = READ_HEADER
    private var state: Int
        get() = mState
        set(state) {
            mState = state
        }

    class DecoderState {
        var ioBuff: IoBuffer? = null
    }

    /**
     * A field that is not plain digits throws NumberFormatException here, which doDecode turns
     * into length 0.
     */
    private fun toInt(bs: ByteArray): Int {
        val s = bytesToString(bs)
        return if (null != s) {
            Integer.parseInt(s)
        } else {
            0
        }
    }

    @Synchronized
    public override fun doDecode(session: IoSession, `in`: IoBuffer, out: ProtocolDecoderOutput): Boolean {
        // This cast runs outside the try, so a session without this attribute fails the call
        // instead of resetting state.
        delegate = session.getAttribute("DELEGATE") as AsyncSocketNetwork

        var decoderState : DecoderState? = session.getAttribute(DECODER_STATE_KEY) as? DecoderState
        if (null == decoderState) {
            decoderState = DecoderState()
            session.setAttribute(DECODER_STATE_KEY, decoderState)
            decoderState.ioBuff = IoBuffer.allocate(BUFF_MAX_LENGTH)
            decoderState.ioBuff?.isAutoExpand = true
        }
        try {
            while (`in`.hasRemaining()) {
                if (!readHead) {
                    headLen = GW_HEADER_SIZE
                    // Returning false leaves the unread bytes with CumulativeProtocolDecoder,
                    // which calls again when more data arrives.
                    if (`in`.remaining() < headLen) {
                        break
                    }

                    // the body length is the 5 characters at header offset 7
                    val headerStart = `in`.position()
                    `in`.skip(7)
                    val packetLengthBytes = ByteArray(5)
                    `in`.get(packetLengthBytes)
                    // Restoring the start position puts the header bytes back in front, so they are
                    // read again as part of the packet.
                    `in`.position(headerStart)
                    var packetLength = 0
                    try {
                        packetLength = toInt(packetLengthBytes)
                    } catch (e: NumberFormatException) {
                    }
                    // A field like -0005 parses as negative; clamping keeps bodyLen at least 12.
                    if (packetLength < 0) {
                        packetLength = 0
                    }
                    readHead = true
                    // A length field of 00030 gives bodyLen 42, because the header is read again
                    // with the body and GwPacket.parse gets the whole packet.
                    bodyLen = packetLength + headLen
                }
                if (!readBody && bodyLen > 0) {
                    // readHead stays true, so the next call reuses bodyLen.
                    if (`in`.remaining() < bodyLen) {
                        break
                    }
                    readBody = true
                }
                if (!readTail) {
                    if (bodyLen > 0) {
                        val body = ByteArray(bodyLen)
                        `in`.get(body)
                        val gwPacket = GwPacket.parse(body)
                        out.write(gwPacket)
                        bodyLen = 0
                        readHead = false
                        readBody = false
                        readTail = false
                        // After a packet whose fCTL is the character P, all bytes still buffered
                        // are discarded rather than decoded.
                        if (gwPacket.fCTL.toInt().toChar() == 'P') {
                            if (`in`.remaining() != 0) {
                                `in`.position(`in`.limit())
                            }
                        }
                    } else {
                        bodyLen = 0
                        readHead = false
                        readBody = false
                        readTail = false
                    }

                    // Returning true after one packet lets CumulativeProtocolDecoder call again
                    // while bytes remain.
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // An error drops the pending packet's progress, so the next call reads a header at the
            // current position.
            bodyLen = 0
            readHead = false
            readBody = false
            readTail = false
        }
        return false
    }


    override fun finishDecode(session: IoSession, out: ProtocolDecoderOutput) {
    }

    companion object {

        const val CLASS_TAG = "SocketResponseDecoder"

        const val START_BODY = 2
        const val READ_BODY = 3
        const val FINISH_BODY = 4
        const val DELEGATE_KEY = "DELEGATE"
        const val READ_HEADER = 1 // 헤더 받는중
        const val BUFF_MAX_LENGTH = 65535
        @JvmField
        val DECODER_STATE_KEY = SocketResponseDecoder::class.java.name + ".STATE"

        fun bytesToString(bytes: ByteArray?): String? {
            try {
                // The Charset overload does not throw UnsupportedEncodingException, so any
                // non-null array yields a string, while a null array throws from !!.
                return String(bytes!!, Charsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
            }
            return null
        }

        const val GW_HEADER_SIZE = 12  // GW 헤더 길이
    }
}
