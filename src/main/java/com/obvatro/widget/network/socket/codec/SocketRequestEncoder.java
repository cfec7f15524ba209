/*
 * MINA encoder that converts each outgoing GwPacket into one buffer holding its serialized bytes
 * and passes that buffer to the output.
 */
package com.obvatro.widget.network.socket.codec;

import com.obvatro.widget.network.packet.GwPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class SocketRequestEncoder extends ProtocolEncoderAdapter {
    @Override
    public void dispose(IoSession session) throws Exception {

    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
            throws Exception {
        // A message that is not a GwPacket throws ClassCastException.
        GwPacket packet = (GwPacket) message;

        IoBuffer buffer = IoBuffer.allocate(packet.toByteArray().length, true);

        buffer.put(packet.toByteArray());
        // flip sets the limit to the bytes written and the position to zero, so the whole packet
        // is sent.
        buffer.flip();
        out.write(buffer);
    }
}
