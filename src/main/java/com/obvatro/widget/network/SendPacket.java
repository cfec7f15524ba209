/*
 * Carries one outgoing request: the packet, its transaction code, extra info, network options, a
 * caller object and a progress object. Every field is public, so the final getters and setters are
 * not the only way in, and nothing here checks or defaults values, so unset fields stay null.
 */
package com.obvatro.widget.network;

import com.obvatro.widget.network.packet.GwPacket;
import com.obvatro.widget.network.utils.NetReqOptions;

public final class SendPacket {
	/**
	 * Kept as Object, so a caller of any type can be stored.
	 */
	public Object caller;
	public String trCode;
	public String otherInfo;
	public GwPacket packet;
	public NetReqOptions netOptions;
	public Object progress;

	public final Object getCaller() {
		return caller;
	}

	public final NetReqOptions getNetOptions() {
		return netOptions;
	}

	public final String getOtherInfo() {
		return otherInfo;
	}

	public final GwPacket getPacket() {
		return packet;
	}

	public final Object getProgress() {
		return progress;
	}

	public final String getTrCode() {
		return trCode;
	}

	public final void setCaller(Object caller) {
		this.caller = caller;
	}

	public final void setNetOptions(NetReqOptions netOptions) {
		this.netOptions = netOptions;
	}

	public final void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	public final void setPacket(GwPacket packet) {
		this.packet = packet;
	}

	public final void setProgress(Object progress) {
		this.progress = progress;
	}

	public final void setTrCode(String trCode) {
		this.trCode = trCode;
	}
}
