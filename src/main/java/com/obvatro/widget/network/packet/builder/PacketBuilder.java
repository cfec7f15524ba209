/*
 * Generic builder whose build call yields one Packet subtype. DEFAULT_SVID and DEFAULT_GFID, both
 * zero, are declared on the interface and again on the nested Companion, exposed through
 * COMPANION.
 */
package com.obvatro.widget.network.packet.builder;

import com.obvatro.widget.network.packet.Packet;

public interface PacketBuilder<T extends Packet> {
    public static final int DEFAULT_SVID = 0;
    public static final int DEFAULT_GFID = 0;

    public T build();

    final class Companion {
        public static final int DEFAULT_SVID = 0;
        public static final int DEFAULT_GFID = 0;

        private Companion() {}

        public static final Companion INSTANCE = new Companion();
    }

    public static final Companion COMPANION = Companion.INSTANCE;
}
