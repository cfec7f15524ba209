/*
 * Connects an asynchronous socket to one SocketNetworkListener and matches each response to the
 * request that caused it. Before a request is sent, it is recorded with SocketPacketManager. An
 * incoming 'T' packet is parsed as a Transaction, and its trimmed sCRN text is the lookup key for
 * that record, so the listener gets back the original trCode, otherInfo and options. 'R' packets
 * go straight to the realtime callback without a lookup. Errors and disconnects clear every
 * recorded request and notify the listener, and callbacks are skipped while no listener is set.
 */
package com.obvatro.widget.network

import com.obvatro.manager.DPopupManager
import com.obvatro.widget.network.packet.GwPacket
import com.obvatro.widget.network.packet.Transaction
import com.obvatro.widget.network.socket.AsyncSocketNetwork
import com.obvatro.widget.network.socket.SocketPacketManager
import com.obvatro.widget.network.utils.NetReqOptions
import com.obvatro.widget.network.utils.NetStatus
import unnamed.Logger

class SocketNetworkManager : AsyncSocketNetwork() {
    private val CLASS_TAG = "SOCKET_DATA_NETWORK"

    private var mNetworkListener: SocketNetworkListener? = null
    private var message: String? = null
    private var messageCode: String? = null
    var mPacketSeqId = 0L
    private var isContinuePacket = false

    /**
     * After the listener is told, all pending records are cleared, so any response that arrives
     * later finds no record and is not delivered.
     */
    override fun onNetworkError(status: NetStatus?, detail: String?) {
        Logger.logError(CLASS_TAG, "[SOCKET] NETWORK onNetworkError:" + detail)
        if (mNetworkListener != null) {
            mNetworkListener!!.onNetworkError(status, detail)
        }

        SocketPacketManager.getInstance()?.clearAllPacketInfo()
    }

    override fun onDisconnected() {
        super.netDisconnect()

        Logger.logError(CLASS_TAG, "[SOCKET] NETWORK onDisconnected")
        SocketPacketManager.getInstance()?.clearAllPacketInfo()

        // The disconnect is passed on as NETWORK_DISCONNECTED through onNetworkError, which clears
        // the records again and notifies the listener.
        onNetworkError(NetStatus.NETWORK_DISCONNECTED, "")
    }

    /**
     * Synchronized on this instance, the same monitor as requestData, so recording a request and
     * matching a response never interleave.
     */
    @Synchronized
    override fun onResponseData(gw: GwPacket?) {
        try {
            if(gw == null) return

            if (gw.fSES.toInt() == 'T'.code){
                val t = Transaction.parse(gw.data!!)
                // Characters at or below space are trimmed from both ends, so a padded key such as
                // "A01  " matches the record stored as "A01".
                val strTrStd = String(t.sCRN).trim { it <= ' ' }
                // 응답 받은 TR 정보 Manager에서 제거
                var sendPacketInfo = SocketPacketManager.getInstance()?.getPacketInfo(strTrStd)
                var strTr: String?
                var otherInfo: String?
                var netOptions: NetReqOptions?

                if(sendPacketInfo != null) {
                    strTr = sendPacketInfo.trCode
                    netOptions = sendPacketInfo.netOptions
                    otherInfo = sendPacketInfo.otherInfo

                    if(mNetworkListener != null) {
                        mNetworkListener!!.onReceiveNetworkData(strTr, otherInfo, gw, netOptions)
                    }
                }

                // Removal runs whether or not a record was found, so each key is answered at most
                // once.
                SocketPacketManager.getInstance()?.removePacketInfo(strTrStd)
            } else if (gw?.fSES?.toInt() == 'R'.code) {
                if (mNetworkListener != null) {
                    mNetworkListener!!.onReceiveRealtimeNetworkData(gw)
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    override fun requestData(
            trCode: String?,
            packet: GwPacket?,
            otherInfo: String?,
            caller: Any?,
            netOption: NetReqOptions?
    ) {
        Logger.logError(CLASS_TAG, "[SOCKET] NETWORK requestData")
        var netOption = netOption
        // Missing options are replaced by defaults, so the stored record always carries a non-null
        // NetReqOptions.
        if (netOption == null) {
            netOption = NetReqOptions()
        }
        // When connect() fails, nothing is recorded and the failure is reported as
        // NETWORK_CONNECTION_ERROR.
        if (connect()) {
            val packetInfo: SendPacket? = SocketPacketManager.getInstance()?.putPacketInfo(trCode, netOption, otherInfo, null, packet, caller)
            Logger.logError(CLASS_TAG, "[SOCKET] NETWORK sendRequest")
            // The packet is taken from the returned record, so if putPacketInfo returns null
            // nothing is sent.
            packetInfo?.packet?.let { sendRequest(it) }
        } else {
            onNetworkError(NetStatus.NETWORK_CONNECTION_ERROR, "")
        }
    }

    fun setListener(listener: SocketNetworkListener?) {
        mNetworkListener = listener
    }

    private fun showProgressDialog() {
        DPopupManager.showIndicatorD("")
    }

    private fun closeProgressDialog() {
        DPopupManager.hideIndicatorD()
    }
}
