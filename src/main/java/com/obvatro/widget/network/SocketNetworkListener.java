/*
 * Callbacks for socket events: an error with status and message, a reply with its transaction
 * code, extra info, packet and options, or a realtime packet.
 */
package com.obvatro.widget.network;

import com.obvatro.widget.network.packet.GwPacket;
import com.obvatro.widget.network.utils.NetReqOptions;
import com.obvatro.widget.network.utils.NetStatus;

public interface SocketNetworkListener {
	public abstract void onNetworkError(NetStatus status, String message);
	public abstract void onReceiveNetworkData(String trCode, String otherInfo, GwPacket packet, NetReqOptions netOptions);
	public abstract void onReceiveRealtimeNetworkData(GwPacket packet);
}
