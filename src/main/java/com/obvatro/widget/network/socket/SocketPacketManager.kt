/*
 * Converts between JSON layout descriptions and binary packets held in a DataHandler, and keeps a
 * registry of request information keyed by transaction code. Each conversion method takes the
 * layout as JSON text whose "data" object carries "dataArray" rows for fields to write, "vo" rows
 * for fields to read, or "extraArray" and "headArray" lists of key/value objects. Outgoing
 * requests go through convertRequestJsonToPacket. Incoming packets are read from their start by
 * convertReceivedPacketToJson, which walks the vo rows and can replay a block of rows once per
 * repeated record. The registry is a single LinkedHashMap on the one shared instance:
 * putPacketInfo adds entries, the getters look them up, and removePacketInfo or clearAllPacketInfo
 * drops them.
 */
package com.obvatro.widget.network.socket

import com.obvatro.manager.DLog
import com.obvatro.manager.DPopupManager
import com.obvatro.widget.network.SendPacket
import com.obvatro.widget.network.packet.GwPacket
import com.obvatro.widget.network.utils.DataHandler
import com.obvatro.widget.network.utils.NetReqOptions
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so getInstance supplies the only instance and every caller shares
 * one packetInfo map.
 */
class SocketPacketManager private constructor()
{
    /**
     * Log tag that the conversion methods and print pass to DLog.
     */
    val CLASS_TAG = "SOCKET_PACKET_MANAGER"

    /**
     * 요청어 정보
     */
    var packetInfo: HashMap<String, SendPacket>? = null

    companion object
    {
        // @Volatile makes the assignment done inside the lock visible to threads that read
        // instance in the unlocked first check.
        @Volatile
        private var instance: SocketPacketManager? = null

        const val PACKET_INFO_TRCODE = 0
        const val PACKET_INFO_NETOPTIONS = 1
        const val PACKET_INFO_CBFUNCNAME = 2
        const val PACKET_INFO_PROGRESS = 3
        const val PACKET_INFO_SENDBUFF = 4
        const val PACKET_INFO_CALLER_OBJECT = 5

        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing first calls from both constructing it. The result is never
        // null, because instance is only ever assigned a new object.
        fun getInstance(): SocketPacketManager?
        {
            if (instance == null)
            {
                synchronized(SocketPacketManager::class.java) {
                    if (instance == null)
                    {
                        instance = SocketPacketManager()
                    }
                }
            }
            return instance
        }

        // Lives in the companion, so it is shared across all callers; clearAllPacketInfo puts it
        // back to 0.
        var packetSeqNum = 0

        // Type codes found in element 0 of each dataArray row used by convertRequestJsonToPacket.
        const val SEND_TYPE_STRING = 0
        const val SEND_TYPE_INT = 1
        const val SEND_TYPE_SHORT = 2
        const val SEND_TYPE_BYTE = 3

        // Type codes found in element 0 of each vo row. Values 0 to 3 equal the SEND_TYPE codes,
        // so the string branch in convertReceivedPacketToJson matches on SEND_TYPE_STRING.
        const val RECV_TYPE_STRING = 0
        const val RECV_TYPE_INT = 1
        const val RECV_TYPE_SHORT = 2
        const val RECV_TYPE_BYTE = 3
        const val RECV_TYPE_REPEAT_COUNT = 4
        const val RECV_TYPE_REPEAT_START = 5
        const val RECV_TYPE_REPEAT_END = 6
        const val RECV_TYPE_STRING_AFTER_ALL = 7
    }

    init
    {
        // Insertion order is kept. A later put with the same code replaces the value but keeps the
        // original position, and print lists keys in that order.
        packetInfo = LinkedHashMap()
    }

    private fun generatePacketSeqNum(): Int
    {
        // Post-increment, so the calls return 0, 1, 2 and so on.
        return packetSeqNum++
    }

    fun clearAllPacketInfo()
    {
        if (packetInfo != null)
        {
            packetInfo!!.clear()
        }

        packetSeqNum = 0
    }

    /**
     * Reads fields from the packet in the order of the vo rows and returns them as a JSON object
     * string. Each row is [type, name, length]. Rows between REPEAT_START and REPEAT_END are read
     * once per record into an array stored under the start row's name, and the loop jumps its
     * index back to replay them.
     */
    fun convertReceivedPacketToJson(_recvPacket: DataHandler, trCode: String?, charset: String?): String?
    {
        // Reads must begin at the packet's first byte, since fields are located purely by reading
        // in sequence.
        _recvPacket.rewind()


        // BAspLen counts the vo rows in a repeated block and BAspIdx sums one record's byte size.
        // Both are measured while isRepeat is true, which is only the first pass through the
        // block.
        var BAspLen = 0
        var BAspIdx = 0
        // -1 means no count has been read yet, so the count is derived from the packet length at
        // the first REPEAT_END.
        var RepeatCnt = -1


        // isRepeat is set during the first pass for measuring. RepeatSpot routes values into the
        // current record, Rebody, instead of the top-level object. RepeatEnd marks that a record
        // was just completed.
        var isRepeat = false
        var RepeatSpot = false
        var RepeatEnd = false
        var RepeatCntSpot = 0
        var RepeatCntName: String? = ""

        var Trarry: JSONArray? = null
        var Rebody: JSONObject? = null

        var objectJson: JSONObject? = null
        try
        {
            // Throws if trCode is null or has no "data" object, and the catch then returns "null".
            val json = JSONObject(trCode!!).get("data") as JSONObject

            val headArray = json.getJSONArray("vo")
            objectJson = JSONObject()


            var data_index = 0
            while (data_index < headArray.length())
            {
                // The start row itself is not counted, but every following row up to and including
                // REPEAT_END is counted.
                if (isRepeat)
                {
                    BAspLen++
                }

                val data = headArray.getJSONArray(data_index)
                when (data.getInt(0))
                {
                //string
                    SEND_TYPE_STRING ->
                    {

                        // Element 2 is the field's fixed byte length, which is also added to the
                        // record size.
                        val ASploc = data.getInt(2)

                        if(RepeatSpot)
                        {
                            val key = data.getString(1)
                            val str = _recvPacket.getString(ASploc, charset)

                            //trim characters <= ' ' from both ends
                            var fchar_location = 0
                            // Same trimming in all three places. Skip leading characters <= ' ',
                            // then, from the first other character, walk back from the end. For "
                            // AB " the start is 2 and the end stops at 3. A blank or empty string
                            // ends with start equal to length and yields "".
                            var ending_location = str.length - 1
                            var bCheck = false
                            while (fchar_location <= ending_location)
                            {
                                val location = if (bCheck == false)
                                    fchar_location
                                else
                                    ending_location
                                if ((str[location] as Char) <= ' ')
                                {
                                    if (bCheck == false)
                                    {
                                        fchar_location++
                                    }
                                    else
                                    {
                                        ending_location--
                                    }
                                }
                                else
                                {
                                    if (bCheck != false)
                                    {
                                        break
                                    }
                                    bCheck = true
                                }
                            }
                            // Turns the inclusive last index into the exclusive end for
                            // subSequence, giving "AB" from (2, 4) in the example.
                            ending_location++
                            val trimStr = str.subSequence(fchar_location, ending_location).toString()

                            Rebody!!.put(key, trimStr)
                        }
                        else
                        {
                            val str = _recvPacket.getString(ASploc, charset)

                            //trim characters <= ' ' from both ends
                            var fchar_location = 0
                            var ending_location = str.length - 1
                            var bCheck = false
                            while (fchar_location <= ending_location)
                            {
                                val location = if (bCheck == false)
                                    fchar_location
                                else
                                    ending_location
                                if ((str[location] as Char) <= ' ')
                                {
                                    if (bCheck == false)
                                    {
                                        fchar_location++
                                    }
                                    else
                                    {
                                        ending_location--
                                    }
                                }
                                else
                                {
                                    if (bCheck != false)
                                    {
                                        break
                                    }
                                    bCheck = true
                                }
                            }
                            ending_location++
                            val trimStr = str.subSequence(fchar_location, ending_location).toString()


                            objectJson.put(data.getString(1), trimStr)
                            DLog.e(CLASS_TAG, "// RECV_TYPE_STRING LEN[" + ASploc + "], str[" + trimStr + "]")
                        }
                        // Builds the record size, for example a 10-byte string plus an int plus a
                        // short gives 16.
                        if (isRepeat)
                        {
                            BAspIdx += ASploc
                        }
                    }


                    //integer 4byte
                    RECV_TYPE_INT ->
                    {
                        if(RepeatSpot)
                        {
                            Rebody!!.put(data.getString(1), _recvPacket.getInt())
                        }
                        else
                        {
                            objectJson.put(data.getString(1), _recvPacket.getInt())
                        }
                        if (isRepeat)
                        {
                            BAspIdx += 4
                        }
                    }

                    //short
                    RECV_TYPE_SHORT ->
                    {
                        if(RepeatSpot)
                        {
                            Rebody!!.put(data.getString(1), _recvPacket.getShort())
                        }
                        else
                        {
                            objectJson.put(data.getString(1), _recvPacket.getShort())
                        }
                        if (isRepeat)
                        {
                            BAspIdx += 2
                        }
                    }

                    //byte
                    RECV_TYPE_BYTE ->
                    {
                        if(RepeatSpot)
                        {
                            Rebody!!.put(data.getString(1), _recvPacket.getByte())
                        }
                        else
                        {
                            objectJson.put(data.getString(1), _recvPacket.getByte())
                        }
                        if (isRepeat)
                        {
                            BAspIdx += 1
                        }
                    }


                    // Element 1 gives how the count is encoded, and for a string count element 2
                    // gives its length. Another type code leaves RepeatCnt unchanged.
                    RECV_TYPE_REPEAT_COUNT ->
                    {
                        val RepeatType = data.getInt(1)

                        when (RepeatType)
                        {
                            RECV_TYPE_INT -> RepeatCnt = _recvPacket.getInt()
                            RECV_TYPE_SHORT -> RepeatCnt = _recvPacket.getShort().toInt()
                            RECV_TYPE_BYTE -> RepeatCnt = _recvPacket.getByte().toInt()
                            // A non-numeric count string throws NumberFormatException, which ends
                            // decoding through the catch below.
                            RECV_TYPE_STRING -> RepeatCnt = Integer.valueOf(_recvPacket.getString(data.getInt(2), charset).trim { it <= ' ' }.toString())
                        }

                    }
                    // Starts a fresh array and a fresh record.
                    RECV_TYPE_REPEAT_START ->
                    {
                        Trarry = JSONArray()
                        Rebody = JSONObject()

                        // Element 1 names the output array. Element 2 is the byte offset where
                        // records begin, used when the count must be derived.
                        RepeatCntName = data.getString(1)
                        RepeatCntSpot = data.getInt(2)
                        BAspLen = 0
                        BAspIdx = 0
                        isRepeat = true
                        RepeatSpot = true
                        // An explicit count of 0 has no records in the packet, so the block's rows are skipped.
                        if (RepeatCnt == 0)
                        {
                            // Advances to the REPEAT_END row so the block's rows are not read. The
                            // end handling below then stores an empty array and resets the count
                            // to -1.
                            while (headArray.getJSONArray(data_index).getInt(0) != RECV_TYPE_REPEAT_END)
                            {
                                data_index++
                            }
                            RepeatEnd = true
                        }
                    }
                    RECV_TYPE_REPEAT_END -> RepeatEnd = true
                    RECV_TYPE_STRING_AFTER_ALL ->
                    {

                        // Taken before the read so the record size includes the bytes consumed.
                        val len = _recvPacket.remainLength()
                        val str = _recvPacket.getStringAfterAll(charset)


                        //trim characters <= ' ' from both ends
                        var fchar_location = 0
                        var ending_location = str.length - 1
                        var bCheck = false
                        while (fchar_location <= ending_location)
                        {
                            val location = if (bCheck == false)
                                fchar_location
                            else
                                ending_location
                            if ((str[location] as Char) <= ' ')
                            {
                                if (bCheck == false)
                                {
                                    fchar_location++
                                }
                                else
                                {
                                    ending_location--
                                }
                            }
                            else
                            {
                                if (bCheck != false)
                                {
                                    break
                                }
                                bCheck = true
                            }
                        }
                        ending_location++
                        val trimStr = str.subSequence(fchar_location, ending_location).toString()

                        if(RepeatSpot)
                        {
                            Rebody!!.put(data.getString(1), trimStr)
                        }
                        else
                        {
                            objectJson.put(data.getString(1), trimStr)
                            DLog.e(CLASS_TAG, "// RECV_TYPE_STRING_AFTER_ALL LEN[" + BAspIdx + "], str[" + trimStr + "]")
                        }

                        if (isRepeat)
                        {
                            BAspIdx = BAspIdx + len
                        }
                    }
                    else ->
                    {
                    }
                }


                if (RepeatEnd)
                {
                    // With a count of 3, each end of record decrements it (2, 1, 0), so three
                    // records are stored. Without a count the first record is stored and the
                    // number still to read is derived: with packet length 110, records starting at
                    // offset 10 and a 20-byte record, (110 - 10) / 20 - 1 = 4 more.
                    if (RepeatCnt > 0)
                    {
                        RepeatCnt--
                        Trarry!!.put(Rebody)
                        Rebody = JSONObject()
                    }
                    else if (RepeatCnt < 0)
                    {
                        //no explicit count: derive it from the remaining packet length
                        RepeatCnt = (_recvPacket.length() - RepeatCntSpot) / BAspIdx - 1
                        Trarry!!.put(Rebody)
                        Rebody = JSONObject()
                    }
                    //never repeat more records than the remaining packet can hold
                    if (RepeatCnt > 0 && BAspIdx > 0)
                    {
                        // For example, 4 records pending but 30 bytes left with 20-byte records
                        // gives min(4, 1) = 1.
                        RepeatCnt = minOf(RepeatCnt, _recvPacket.remainLength() / BAspIdx)
                    }
                    // Block finished: the array is published under its name, and the state returns
                    // to "no count" and "top-level" for any later block.
                    if (RepeatCnt == 0)
                    {
                        objectJson.put(RepeatCntName, Trarry)
                        RepeatCnt = -1
                        RepeatSpot = false
                    }

                    //jump back to the start of the repeated block
                    if (RepeatCnt > 0)
                    {
                        // With the start at index 3 and rows 4 to 6 in the block, BAspLen is 3, so
                        // the index becomes 3 and the increment below resumes at row 4.
                        data_index -= BAspLen
                    }

                    // Cleared after the first record, so later passes reuse the measured BAspLen
                    // and BAspIdx without adding to them.
                    isRepeat = false
                    RepeatEnd = false
                }


                data_index++
            }
            return objectJson.toString()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            // Returns whatever fields were decoded before the failure. If parsing failed before
            // objectJson was created, the nullable toString yields "null".
            return objectJson.toString()
        }
    }

    /**
     * Builds a buffer of the "length" bytes given in the JSON, using initByte (a space by default)
     * as padding. Each dataArray row is written in order. Exceptions from parsing or writing are
     * not caught here and reach the caller.
     */
    fun convertRequestJsonToPacket(trCode: String?, charset: String?, initByte: Byte = ' '.toByte()): DataHandler
    {

        val json = JSONObject(trCode!!).get("data") as JSONObject
        val length = json.getInt("length")
        val requestDatas = DataHandler(length)
        requestDatas.padding = initByte
        val dataArray = json.getJSONArray("dataArray")
        val data_length = dataArray.length()

        var data_index = 0
        while (data_index < data_length)
        {
            val obj = dataArray.getJSONArray(data_index)
            val type = obj.getInt(0)


            when (type)
            {
                SEND_TYPE_STRING ->                 // String
                {

                    val key = obj.getString(1)
                    val value = obj.getInt(2)
                    // Passes the row's string at index 1 and its int at index 2 to putString.
                    requestDatas.putString(key, value, charset)
                }
                SEND_TYPE_INT ->                 //INT
                    requestDatas.putInt(obj.getInt(1))
                // toShort keeps the low 16 bits, so 70000 becomes 4464.
                SEND_TYPE_SHORT ->                 //short
                    requestDatas.putShort(obj.getInt(1).toShort())
                // Writes only the first byte of element 1 in the given charset. A null charset
                // throws through !!, and an empty string throws an index error. Rows with any
                // other type code are skipped.
                SEND_TYPE_BYTE ->                 //byte
                    requestDatas.putByte(obj.getString(1).toByteArray(Charset.forName(charset!!))[0])
            }

            data_index++
        }
        DLog.e(CLASS_TAG, ("CONVERT JSON -> BINARY[" + String(requestDatas.array())) + "]")
        // Rewound so the caller reads or sends from the first byte.
        requestDatas.rewind()
        return requestDatas
    }

    fun getCallerObject(key: String?): Any?
    {
        // Throws NullPointerException when no entry is registered under key. The other single-key
        // getters below behave the same way.
        val packet = packetInfo!![key]
        return packet!!.caller
    }

    /**
     * Merges every object in "extraArray" into one map. A key repeated in a later object
     * overwrites the earlier value but keeps its first position. Returns null for an empty array,
     * and on an exception returns what was merged so far (or null).
     */
    fun getConvertedExtraInfo(trCode: String?): LinkedHashMap<String, Any>?
    {

        var hashMap: LinkedHashMap<String, Any>? = null
        try
        {
            val json = JSONObject(trCode!!).get("data") as JSONObject
            val extraArray = json.getJSONArray("extraArray")

            if (extraArray.length() > 0)
            {
                hashMap = LinkedHashMap()
                var extraIndex = 0
                val len = extraArray.length()
                while (extraIndex < len)
                {
                    val obj = extraArray.get(extraIndex) as JSONObject
                    val it = obj.keys()
                    while (it.hasNext())
                    {
                        val key = it.next() as String
                        hashMap.put(key, obj.get(key))
                    }

                    extraIndex++
                }
                return hashMap
            }
            else
                return null

        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        return hashMap
    }

    /**
     * Same merge as getConvertedExtraInfo, applied to "headArray".
     */
    fun getConvertedHeadInfo(trCode: String?): LinkedHashMap<String, Any>?
    {

        var hashMap: LinkedHashMap<String, Any>? = null
        try
        {
            val json = JSONObject(trCode!!).get("data") as JSONObject
            val extraArray = json.getJSONArray("headArray")

            if (extraArray.length() > 0)
            {
                hashMap = LinkedHashMap()
                var extraIndex = 0
                val len = extraArray.length()
                while (extraIndex < len)
                {
                    val obj = extraArray.get(extraIndex) as JSONObject
                    val it = obj.keys()
                    while (it.hasNext())
                    {
                        val key = it.next() as String
                        hashMap.put(key, obj.get(key))
                    }

                    extraIndex++
                }
                return hashMap
            }
            else
                return null

        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        return hashMap
    }

    /**
     * Collects element 1 of each dataArray row in order. A parse error is printed and the list
     * built so far is returned, possibly empty.
     */
    fun getKeyListInfoFromSendData(trCode: String?): ArrayList<String>
    {
        val keyList = ArrayList<String>()

        try
        {
            val json = JSONObject(trCode!!).get("data") as JSONObject
            val arrData = json.getJSONArray("dataArray")

            if (arrData.length() > 0)
            {
                var arrIndex = 0
                val len = arrData.length()
                while (arrIndex < len)
                {
                    val subData = arrData.getJSONArray(arrIndex)
                    DLog.i("", "%% item[" + subData.getString(1) + "]")
                    keyList.add(subData.getString(1))
                    arrIndex++
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        return keyList
    }

    fun getNetworkOptions(key: String?): NetReqOptions?
    {
        var packet: SendPacket? = null
        packet = packetInfo!![key]
        return packet!!.netOptions
    }

    fun getOtherInfo(key: String?): String?
    {
        var packet: SendPacket? = null
        packet = packetInfo!![key]
        return packet!!.otherInfo
    }

    /**
     * Locks on the instance, like both putPacketInfo overloads and setPacketInfoProgressDialog.
     */
    @Synchronized
    fun getPacketInfo(key: String?): SendPacket?
    {
        return packetInfo!![key]
    }

    /**
     * Returns 0 when the map is null.
     */
    fun getPacketInfoCount(): Int
    {
        return if (packetInfo != null) packetInfo!!.size else 0
    }

    fun getProgressDialog(key: String?): Any?
    {
        var packet: SendPacket? = null

        packet = packetInfo!![key]
        return packet!!.progress
    }

    /**
     * Logs every registered key followed by a comma, in insertion order.
     */
    fun print()
    {
        val trCodes = StringBuffer()

        val keyIte = packetInfo!!.keys.iterator()
        while (keyIte.hasNext())
        {
            val keyData = keyIte.next()
            trCodes.append(keyData)
            trCodes.append(",")
        }

        DLog.e(CLASS_TAG, "// CTEST Package info seq[$trCodes]")
    }

    /**
     * Replaces any entry already registered under trCode. A null trCode throws through !!. The new
     * entry is returned so the caller can change it further.
     */
    @Synchronized
    fun putPacketInfo(trCode: String?, options: NetReqOptions?, otherInfo: String?, progress: Any?, packet: GwPacket?, caller: Any?): SendPacket
    {
        val packetInfo = SendPacket()
        packetInfo.trCode = trCode
        packetInfo.netOptions = options
        packetInfo.otherInfo = otherInfo
        packetInfo.progress = progress
        packetInfo.packet = packet
        packetInfo.caller = caller

        this.packetInfo!![trCode!!] = packetInfo
        return packetInfo
    }

    @Synchronized
    fun putPacketInfo(trCode: String?, options: NetReqOptions?, otherInfo: String?, progress: Any?, caller: Any?): SendPacket
    {
        // Registers without a GwPacket, so packet stays null.
        return putPacketInfo(trCode, options, otherInfo, progress, null, caller)
    }

    /**
     * Calls hideIndicatorD once per entry with a non-null value. Nothing is hidden when the map is
     * empty, and the entries are not removed.
     */
    fun removeAllProgressDialog()
    {
        for (key in packetInfo!!.keys)
        {
            if(packetInfo!![key] != null)
            {
                DPopupManager.hideIndicatorD()
            }
        }
    }

    /**
     * True only when an entry existed under trCode and was removed.
     */
    fun removePacketInfo(trCode: String?): Boolean
    {
        packetInfo!![trCode]
        return packetInfo!!.remove(trCode) != null
    }

    /**
     * Hides the indicator whatever trCode is given.
     */
    fun removeProgressDialog(trCode: String?)
    {
        DPopupManager.hideIndicatorD()
    }

    @Synchronized
    fun setPacketInfoProgressDialog(trCode: String?)
    {
        // An unknown code does nothing. Otherwise only the progress reference is cleared and the
        // entry stays registered.
        val packetInfo = this.packetInfo!![trCode]
        if (packetInfo != null)
        {
            packetInfo.progress = null
        }
    }


}
