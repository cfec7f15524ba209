/*
 * Loads chart formula definitions (functions, indicators, searches and bull/bear items) for one
 * market directory and answers lookups by name. Names come from .ini lists into Function and
 * Indicator arrays. Each entry's details are filled in lazily from the matching .xdb record files
 * on its first lookup. User lists and user record files are checked before the base ones, and the
 * reload flags decide when user files are read again. The text decoders chosen through charSetName
 * and useFallbackEncoding are shared by every read, so set them, and baseDir, before the first
 * getter runs.
 */
package com.obvatro.heromts.chart

import com.obvatro.heromts.chart.calculator.DDB
import java.io.File
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.min

class DMTSCalculator(_type: String) {

    companion object {
        /**
         * These defaults size the fixed per-line and per-variable arrays of each Indicator;
         * changing expMaxCount or varMaxCount later only affects Indicators created afterwards.
         */
        private const val defaultExpMaxCount = 5
        private const val defaultVarMaxCount = 10
        /**
         * Matches the initial decoder references below, which also decode as EUC-KR until
         * charSetName is set to "utf-8".
         */
        private const val defaultCharsetName = "EUC-KR"
        private const val defaultUseFallbackEncoding = false

        /**
         * Two shared instances whose only difference is dbDir, so each keeps its own caches and
         * flags.
         */
        val overseasInstance = DMTSCalculator("overseas")
        val domesticInstance = DMTSCalculator("domestic")
    }

    // properties
    var isDebug = false
    /**
     * Joined to the relative path with "/" only when a file is opened; base arrays are read once
     * when first needed, so a later change does not reload them.
     */
    var baseDir = ""
    var dbDir = ""
    var expMaxCount = defaultExpMaxCount
    var varMaxCount = defaultVarMaxCount
    /**
     * Only a case-insensitive "utf-8" switches the record decoder and field-number parser to their
     * UTF-8 forms; any other value just stores the name and leaves the current decoders as they
     * are.
     */
    var charSetName = defaultCharsetName
        set (value) {
            field = value
            when (value.equals("utf-8", true)) {
                true -> {
                    getResultString = ::getResultStringForUTF8
                    getFieldIndex = ::getFieldIndexForUTF8
                }
                false -> {}
            }
        }
    /**
     * When false, the fallback decoder is set to whatever getResultString is at that moment, so
     * set charSetName first or description fields keep the earlier decoder.
     */
    var useFallbackEncoding = defaultUseFallbackEncoding
        set (value) {
            field = value
            getResultStringWithFallback = when (value) {
                true -> ::getResultStringForUTF8WithEUCKRFallback
                false -> getResultString
            }
        }

    /**
     * For each kind, an S and a B record file are loaded together, and lookups try S first and
     * then B; the U set below holds user records.
     */
    private val GlIndexSDBFile = "indexs.xdb"
    private val GlSystemSDBFile = "systems.xdb"
    private val GlFunctionSDBFile = "functions.xdb"
    private val GlSearchSDBFile = "searchs.xdb"
    private val GlBullBearSDBFile = "bullbears.xdb"
    private val GlSignalAnalysisSDBFile = "SignalAnalysiss.xdb"

    private val GlIndexBDBFile = "indexb.xdb"
    private val GlSystemBDBFile = "systemb.xdb"
    private val GlFunctionBDBFile = "functionb.xdb"
    private val GlSearchBDBFile = "searchb.xdb"
    private val GlBullBearBDBFile = "bullbearb.xdb"
    private val GlSignalAnalysisBDBFile = "SignalAnalysisb.xdb"

    // 사용자 지수 파일
    private val GlIndexUDBFile = "indexu.xdb"
    private val GlSystemUDBFile = "systemu.xdb"
    private val GlFunctionUDBFile = "functionu.xdb"
    private val GlSearchUDBFile = "searchu.xdb"
    private val GlBullBearUDBFile = "bullbearu.xdb"
    private val GlSignalAnalysisUDBFile = "SignalAnalysisu.xdb"

    // 기본 지수이름 파일
    private val GlIndexBINIFile = "baseindex.ini"
    private val GlSystemBINIFile = "basesys.ini"
    private val GlFunctionBINIFile = "basefunc.ini"
    private val GlSearchBINIFile = "basesearch.ini"
    private val GlBullBearBINIFile = "basebullbear.ini"
    private val GlSignalAnalysisBINIFile = "baseanalysis.ini"
    private val GlCandleAnalysisBINIFile = "basecandleanalysis.ini"

    // 사용자 지수이름 파일
    private val GlIndexUINIFile = "userindex.ini"
    private val GlSystemUINIFile = "usersys.ini"
    private val GlFunctionUINIFile = "userfunc.ini"
    private val GlSearchUINIFile = "usersearch.ini"
    private val GlBullBearUINIFile = "userbullbear.ini"
    private val GlSignalAnalysisUINIFile = "useranalysis.ini"

    // 사용자 지수이름 및 사용자 지수DB를 다시 읽어야 하는 경우 true
    var needsReadUserFunctionFile = true
    var needsReadUserIndicatorFiles = true
    var needsReadUserSearchFiles = true
    var needsReadUserBullBearFiles = true

    // db
    private var indicatorSDB: DDB? = null
    private var indicatorBDB: DDB? = null
    private var indicatorUDB: DDB? = null

    private var functionSDB: DDB? = null
    private var functionBDB: DDB? = null
    private var functionUDB: DDB? = null

    private var searchSDB: DDB? = null
    private var searchBDB: DDB? = null
    private var searchUDB: DDB? = null

    private var bullBearSDB: DDB? = null
    private var bullBearBDB: DDB? = null
    private var bullBearUDB: DDB? = null

    // arrays
    private var functionArray = ArrayList<Function>()
    private var indicatorArray = ArrayList<Indicator>()
    private var searchArray = ArrayList<Indicator>()
    private var bullBearArray = ArrayList<Indicator>()

    private var userFunctionArray = ArrayList<Function>()
    private var userIndicatorArray = ArrayList<Indicator>()
    private var userSearchArray = ArrayList<Indicator>()
    private var userBullBearArray = ArrayList<Indicator>()

    /**
     * Caches only successful charset detections per path; the final EUC-KR default is not stored,
     * so undetected files are probed again on each read.
     */
    private var charsetMap = HashMap<String, Charset>()

    /**
     * Function references chosen at run time; getResultString decodes record bytes, getFieldIndex
     * parses the trailing number of a field name, and getResultStringWithFallback decodes
     * description fields.
     */
    private var getResultString = ::getResultStringForEUCKR
    private var getFieldIndex = ::getFieldIndexForEUCKR
    private var getResultStringWithFallback = ::getResultStringForEUCKR

    /**
     * Any type other than "overseas" selects "domestic", so dbDir is never empty unless changed
     * later.
     */
    init {
        when (_type) {
            "overseas" -> dbDir = "overseas"
            else -> dbDir = "domestic"
        }
    }

    /**
     * Loads only when the list is empty, so a missing or unreadable ini file causes a new read
     * attempt on every call; user functions are not read here.
     */
    fun getFunctionArray(): ArrayList<Function> {
        if (functionArray.size == 0) {
            readFunctionFiles()
        }
        return functionArray
    }

    /**
     * Also triggers the user indicator read while the user list is empty, but returns only the
     * base list.
     */
    fun getIndicatorArray(): ArrayList<Indicator> {
        if (indicatorArray.size == 0) {
            readIndicatorFiles()
        }

        // 사용자 지수의 경우 필요시에만 읽기
        if (userIndicatorArray.size == 0) {
            readUserIndicatorFiles()
        }

        return indicatorArray
    }

    fun getSearchArray(): ArrayList<Indicator> {
        if (searchArray.size == 0) {
            readSearchFiles()
        }

        // 사용자 지수의 경우 필요시에만 읽기
        if (userSearchArray.size == 0) {
            readUserSearchFiles()
        }

        return searchArray
    }

    fun getBullBearArray(): ArrayList<Indicator> {
        if (bullBearArray.size == 0) {
            readBullBearFiles()
        }

        // 사용자 지수의 경우 필요시에만 읽기
        if (userBullBearArray.size == 0) {
            readUserBullBearFiles()
        }

        return bullBearArray
    }

    /**
     * readUserFunctionFiles returns at once unless needsReadUserFunctionFile is set, so this reads
     * from disk only after reloadUserFiles or on first use.
     */
    fun getUserFunctionArray(): ArrayList<Function> {
        // 사용자 지수는 지수 갱신 함수 호출시 매번 갱신
        readUserFunctionFiles()
        return userFunctionArray
    }

    fun getUserIndicatorArray(): ArrayList<Indicator> {
        // 사용자 지수는 지수 갱신 함수 호출시 매번 갱신
        readUserIndicatorFiles()
        return userIndicatorArray
    }

    fun getUserSearchArray(): ArrayList<Indicator> {
        // 사용자 지수는 지수 갱신 함수 호출시 매번 갱신
        readUserSearchFiles()
        return userSearchArray
    }

    fun getUserBullBearArray(): ArrayList<Indicator> {
        // 사용자 지수는 지수 갱신 함수 호출시 매번 갱신
        readUserBullBearFiles()
        return userBullBearArray
    }

    /**
     * Only raises the flags; the files are read again by the next getter or lookup that calls the
     * matching readUser* method.
     */
    fun reloadUserFiles() {
        // 사용자 지수이름 및 사용자 지수DB를 다시 읽음
        needsReadUserFunctionFile = true
        needsReadUserIndicatorFiles = true
        needsReadUserSearchFiles = true
        needsReadUserBullBearFiles = true
    }

    /**
     * Returns a user function only when the user record file loaded; otherwise it looks in the
     * base list, fills the entry from the S file and then the B file if still unloaded, and
     * returns the base match (null if no name matches).
     */
    fun getFunction(_name: String): Function? {

        if (functionArray.size == 0) {
            readFunctionFiles()
        }

        // 사용자 지수의 경우 필요시에만 읽기
        if (userFunctionArray.size == 0) {
            readUserFunctionFiles()
        }

        val lowerName = _name.lowercase(Locale.ROOT)

        // Comparison ignores case, so lowering the name here mainly gives the lowercase key used
        // by DDB.indexNameMap.
        var function = userFunctionArray.firstOrNull { it.indexName.equals(lowerName, true) }

        // 사용자 DB가 있는 경우에만 사용자 지수를 반환
        if (function != null) {
            // The return sits inside the functionUDB let, so a user name with no user record file
            // falls through to the base lookup below.
            userFunctionArray.let {
                userFunctionArray -> functionUDB?.let {
                    functionDB -> if (!function.isLoaded) { readFunctionRecord(functionDB, lowerName, userFunctionArray) }
                    return function
                }
            }
        }

        function = functionArray.firstOrNull { it.indexName.equals(lowerName, true) }

        if (function != null) {
            // The B file is read only if the S file did not mark the entry loaded, so an S record
            // takes precedence.
            functionArray.let {
                functionArray -> functionSDB?.let { functionDB -> if (!function.isLoaded) { readFunctionRecord(functionDB, lowerName, functionArray) } }
            }
            functionArray.let {
                functionArray -> functionBDB?.let { functionDB -> if (!function.isLoaded) { readFunctionRecord(functionDB, lowerName, functionArray) } }
            }
        }

        // Looked up again rather than reusing the earlier match, giving null when the name is not
        // in the base list.
        return functionArray.firstOrNull { it.indexName.equals(lowerName, true) }
    }

    /**
     * Same order as getFunction: user list with its record file, then base list filled from the S
     * and then the B record file.
     */
    fun getIndicator(_name: String): Indicator? {

        if (indicatorArray.size == 0) {
            readIndicatorFiles()
        }

        // 사용자 지수의 경우 필요시에만 읽기
        if (userIndicatorArray.size == 0) {
            readUserIndicatorFiles()
        }

        val lowerName = _name.lowercase(Locale.ROOT)

        var indicator = userIndicatorArray.firstOrNull { it.indexName.equals(lowerName, true) }

        // 사용자 DB가 있는 경우에만 사용자 지수를 반환
        if (indicator != null) {
            userIndicatorArray.let {
                userIndicatorArray -> indicatorUDB?.let {
                    indicatorDB -> if (!indicator.isLoaded) { readRecord(indicatorDB, lowerName, userIndicatorArray) }
                    return indicator
                }
            }
        }
        indicator = indicatorArray.firstOrNull { it.indexName.equals(lowerName, true) }

        if (indicator != null) {
            indicatorArray.let {
                indicatorArray -> indicatorSDB?.let { indicatorDB -> if (!indicator.isLoaded) { readRecord(indicatorDB, lowerName, indicatorArray) } }
            }
            indicatorArray.let {
                indicatorArray -> indicatorBDB?.let { indicatorDB -> if (!indicator.isLoaded) { readRecord(indicatorDB, lowerName, indicatorArray) } }
            }
        }

        return indicatorArray.firstOrNull { it.indexName.equals(lowerName, true) }
    }

    /**
     * Same lookup order as getIndicator, using the search lists and record files.
     */
    fun getSearch(_name: String): Indicator? {

        if (searchArray.size == 0) {
            readSearchFiles()
        }

        // 사용자 지수의 경우 필요시에만 읽기
        if (userSearchArray.size == 0) {
            readUserSearchFiles()
        }

        val lowerName = _name.lowercase(Locale.ROOT)

        var search = userSearchArray.firstOrNull { it.indexName.equals(lowerName, true) }

        // 사용자 DB가 있는 경우에만 사용자 지수를 반환
        if (search != null) {
            userSearchArray.let {
                userSearchArray -> searchUDB?.let {
                    searchDB -> if (!search.isLoaded) { readRecord(searchDB, lowerName, userSearchArray) }
                    return search
                }
            }
        }
        search = searchArray.firstOrNull { it.indexName.equals(lowerName, true) }

        if (search != null) {
            searchArray.let {
                searchArray -> searchSDB?.let { searchDB -> if (!search.isLoaded) { readRecord(searchDB, lowerName, searchArray) } }
            }
            searchArray.let {
                searchArray -> searchBDB?.let { searchDB -> if (!search.isLoaded) { readRecord(searchDB, lowerName, searchArray) } }
            }
        }

        return searchArray.firstOrNull { it.indexName.equals(lowerName, true) }
    }

    /**
     * Same lookup order as getIndicator, using the bull/bear lists and record files.
     */
    fun getBullBear(_name: String): Indicator? {

        if (bullBearArray.size == 0) {
            readBullBearFiles()
        }

        // 사용자 지수의 경우 필요시에만 읽기
        if (userBullBearArray.size == 0) {
            readUserBullBearFiles()
        }

        val lowerName = _name.lowercase(Locale.ROOT)

        var bullBear = userBullBearArray.firstOrNull { it.indexName.equals(lowerName, true) }

        // 사용자 DB가 있는 경우에만 사용자 지수를 반환
        if (bullBear != null) {
            userBullBearArray.let {
                userBullBearArray -> bullBearUDB?.let {
                    bullBearDB -> if (!bullBear.isLoaded) { readRecord(bullBearDB, lowerName, userBullBearArray) }
                    return bullBear
                }
            }
        }

        bullBear = bullBearArray.firstOrNull { it.indexName.equals(lowerName, true) }

        if (bullBear != null) {
            bullBearArray.let {
                bullBearArray -> bullBearSDB?.let { bullBearDB -> if (!bullBear.isLoaded) { readRecord(bullBearDB, lowerName, bullBearArray) } }
            }
            bullBearArray.let {
                bullBearArray -> bullBearBDB?.let { bullBearDB -> if (!bullBear.isLoaded) { readRecord(bullBearDB, lowerName, bullBearArray) } }
            }
        }

        return bullBearArray.firstOrNull { it.indexName.equals(lowerName, true) }
    }

    /**
     * Clears and refills the name list, then replaces both record files; entries start unloaded,
     * so details are read again on the next lookup.
     */
    private fun readFunctionFiles() {
        functionArray.clear()

        // 기본 function ini file의 function 정보를 functionArray에 로딩
        functionArray = readFunctionIniFile(GlFunctionBINIFile, functionArray)

        // function sdb, function bdb 객체를 메모리로 로딩
        functionSDB = createDB(GlFunctionSDBFile)
        functionBDB = createDB(GlFunctionBDBFile)
    }

    /**
     * Same steps as readFunctionFiles for indicators, with Indicator entries parsed by
     * readIniFile.
     */
    private fun readIndicatorFiles() {
        indicatorArray.clear()

        // 기본 index ini file의 index 정보를 indicatorArray에 로딩
        indicatorArray = readIniFile(GlIndexBINIFile, indicatorArray)

        // indexsdb, indexbdb 객체를 메모리로 로딩
        indicatorSDB = createDB(GlIndexSDBFile)
        indicatorBDB = createDB(GlIndexBDBFile)
    }

    private fun readSearchFiles() {
        searchArray.clear()

        // 기본 search ini file의 index 정보를 searchArray에 로딩
        searchArray = readIniFile(GlSearchBINIFile, searchArray)

        // searchsdb, searchbdb, 객체를 메모리로 로딩
        searchSDB = createDB(GlSearchSDBFile)
        searchBDB = createDB(GlSearchBDBFile)
    }

    private fun readBullBearFiles() {
        bullBearArray.clear()

        // 기본 bullbear ini file의 index 정보를 bullBearArray에 로딩
        bullBearArray = readIniFile(GlBullBearBINIFile, bullBearArray)

        // bullbearsdb, bullbearbdb, 객체를 메모리로 로딩
        bullBearSDB = createDB(GlBullBearSDBFile)
        bullBearBDB = createDB(GlBullBearBDBFile)
    }

    /**
     * The flag is cleared even when the ini or record file could not be read, so a failed read is
     * retried only after reloadUserFiles.
     */
    private fun readUserFunctionFiles() {
        // 사용자 지수의 경우에, 필요시에만 읽기
        if (!needsReadUserFunctionFile) {
            return
        }
        userFunctionArray.clear()

        // user functions ini file의 function 정보를 userFunctionArray에 로딩
        userFunctionArray = readFunctionIniFile(GlFunctionUINIFile, userFunctionArray)

        // function udb  객체를 메모리로 로딩
        functionUDB = createDB(GlFunctionUDBFile)

        needsReadUserFunctionFile = false
    }

    private fun readUserIndicatorFiles() {
        // 사용자 지수의 경우에, 필요시에만 읽기
        if (!needsReadUserIndicatorFiles) {
            return
        }
        userIndicatorArray.clear()

        // user index ini file의 index 정보를 userIndicatorArray에 로딩
        userIndicatorArray = readIniFile(GlIndexUINIFile, userIndicatorArray)

        // index udb  객체를 메모리로 로딩
        indicatorUDB = createDB(GlIndexUDBFile)

        needsReadUserIndicatorFiles = false
    }

    private fun readUserSearchFiles() {
        // 사용자 지수의 경우에, 필요시에만 읽기
        if (!needsReadUserSearchFiles) {
            return
        }
        userSearchArray.clear()

        // user search ini file의 index 정보를 userSearchArray에 로딩
        userSearchArray = readIniFile(GlSearchUINIFile, userSearchArray)

        // search udb  객체를 메모리로 로딩
        searchUDB = createDB(GlSearchUDBFile)

        needsReadUserSearchFiles = false
    }

    private fun readUserBullBearFiles() {
        // 사용자 지수의 경우에, 필요시에만 읽기
        if (!needsReadUserBullBearFiles) {
            return
        }
        userBullBearArray.clear()

        // user bullbear ini file의 index 정보를 userBullBearArray에 로딩
        userBullBearArray = readIniFile(GlBullBearUINIFile, userBullBearArray)

        // bullbear udb  객체를 메모리로 로딩
        bullBearUDB = createDB(GlBullBearUDBFile)

        needsReadUserBullBearFiles = false
    }

    /**
     * With baseDir "b" and dbDir "domestic", "indexs.xdb" becomes "b/domestic/indexs.xdb"; an
     * empty baseDir gives "/domestic/indexs.xdb".
     */
    private fun getFilePath(fileName: String): String {
        val relPath = when (dbDir) {
            "" -> fileName
            else -> "$dbDir/$fileName"
        }
        return "$baseDir/$relPath"
    }

    /**
     * Reads the whole file into memory and builds the name-to-record map; any failure, including a
     * missing file, yields null and is printed only when isDebug is set.
     */
    private fun createDB(fileName: String): DDB? {
        val filePath = getFilePath(fileName)

        return try {
            val buffer = File(filePath).readBytes()
            val ddb = DDB(buffer)
            readIndexNames(ddb)
            ddb
        } catch (e: Exception) {
            if (isDebug) {
                e.printStackTrace()
            }
            null
        }
    }

    // db에서 지수이름 목록을 읽어들이면서 지수이름(key)과 db에서의 인덱스(value)를 indexNameMap에 저장
    private fun readIndexNames(ddb: DDB) {
        // The header and field list are read first, so totalRecordCount and fieldArr are available
        // here and in the later record reads.
        ddb.readHead()
        ddb.readField()

        val totalRecordCount = ddb.totalRecordCount

        for (i in 0 until totalRecordCount) {
            val record = ddb.getRecord(i, 60)

            // Only records whose first element is 0x20 are indexed; the others are skipped.
            if (record[0] == 0x20) {
                // Takes the elements after the first up to position 50 as the name bytes; a
                // 30-element record yields 29 bytes.
                val indexName = record.copyOfRange(1, min(record.size, 51)).map { it.toByte() }.toByteArray()
                val name = getResultString(indexName)

                if (name != "") {
                    val key = name.lowercase(Locale.ROOT)

                    // When two records share a lowercase name, the first record index is kept.
                    if (!ddb.indexNameMap.keys.contains(key)) {
                        val value = i
                        ddb.indexNameMap.put(key, value)
                    }
                }
            }
        }
    }

    /**
     * Appends one Indicator per "name=ext" line to the given list and returns it; on a read error
     * it returns whatever was added before the failure.
     */
    private fun readIniFile(fileName: String, list: ArrayList<Indicator>): ArrayList<Indicator> {
        val filePath = getFilePath(fileName)

        try {
            val charSet = detectCharset(filePath)

            val lines = File(filePath).readLines(charSet)  // detect charset

            // Numbering continues from the current list size, so an empty list numbers entries
            // from 0.
            var index = list.size

            var groupName = ""

            // 그룹이름을 기억하면서 "지수이름=확장정보" 항목을 배열에 저장
            lines.forEach {
                if (!it.startsWith(";")) { // 주석
                    // The whole bracket line, brackets included, becomes the group of the entries
                    // that follow; entries before any bracket line get "".
                    if (it.startsWith("[")) {
                        groupName = it

                    } else if (it.contains("=")) {
                        // Only the first two parts are used: "MACD=1=x" gives indexName "MACD" and
                        // extIndex "1", and "MACD=" gives an empty extIndex.
                        val values = it.split("=")

                        val indexName = values[0]
                        val extIndex = if (values.size > 1) values[1] else ""

                        val indicator = Indicator(expMaxCount, varMaxCount)
                        indicator.index = index
                        indicator.groupName = groupName
                        indicator.indexName = indexName
                        indicator.extIndex = extIndex

                        list.add(indicator)
                        ++index
                    }
                }
            }
        } catch (e: Exception) {
            if (isDebug) {
                e.printStackTrace()
            }
        }
        return list
    }

    /**
     * Fills the list entry whose name matches the record's indexname field and marks it loaded; a
     * missing record or a first element other than 0x20 leaves everything unchanged.
     */
    private fun readRecord(ddb: DDB, key: String, list: ArrayList<Indicator>) {
        val record = ddb.getRecord(key)
        if (record == null || (record?.get(0) != 0x20)) {
            // not found
            return
        }

        var name = ""
        var curIdx: Indicator? = null
        // Field data starts after the leading 0x20 element.
        var offset = 1  // 0x20 + record

        // Fields are laid out back to back in fieldArr order, each taking field.length elements; a
        // record shorter than the layout stops at the first field that starts past its end.
        for (field in ddb.fieldArr) {
            if (record.size <= offset) {
                break
            }
            val dataRecord = record.copyOfRange(offset, min(record.size, field.length + offset)).map { it.toByte() }.toByteArray()

            // Only description fields use the fallback decoder, which may be EUC-KR for a UTF-8
            // record set.
            val value = when {
                field.name.lowercase(Locale.ROOT).startsWith("description") -> getResultStringWithFallback(dataRecord)
                else -> getResultString(dataRecord)
            }

            // Fields whose names end in a digit fill a slot of a fixed array once the indexname
            // has matched an entry; this runs even for empty values, writing "" into the slot.
            if ((field.name.lastOrNull()?.isDigit() ?: false) &&  name.count() > 0 && curIdx != null) {
                // 순번이 붙은 필드
                val key = field.name.lowercase(Locale.ROOT)
                // "linecolor3" gives slot 3; the slot must be below expMaxCount for line arrays
                // and below varMaxCount for var arrays.
                val idx = getFieldIndex(key)

                when {
                    key.startsWith("showline") -> curIdx.showLine[idx] = value
                    key.startsWith("expname") -> curIdx.expName[idx] = value
                    key.startsWith("expression") -> curIdx.expression[idx] = value
                    key.startsWith("linetype") -> curIdx.lineType[idx] = value
                    key.startsWith("linecolor") -> curIdx.lineColor[idx] = value
                    key.startsWith("linestyle") -> curIdx.lineStyle[idx] = value
                    key.startsWith("linewidth") -> curIdx.lineWidth[idx] = value
                    key.startsWith("lineupcolor") -> curIdx.lineUpColor[idx] = value
                    key.startsWith("linedncolor") -> curIdx.lineDnColor[idx] = value
                    key.startsWith("lineupvalue") -> curIdx.lineUpValue[idx] = value
                    key.startsWith("linednvalue") -> curIdx.lineDnValue[idx] = value
                    key.startsWith("linecompmethod") -> curIdx.lineCompMethod[idx] = value
                    key.startsWith("varname") -> curIdx.varName[idx] = value
                    key.startsWith("varvalue") -> curIdx.varValue[idx] = value
                    else -> null
                }
            }
            when {
                // Empty values are skipped, so blank fields keep the entry's defaults.
                value == "" -> {}
                else -> {
                    when {
                        // Before indexname has matched an entry, every field except indexname is
                        // ignored, so indexname must come before the fields it governs.
                        name.count() > 0 && curIdx != null -> {
                            val key = field.name.lowercase(Locale.ROOT)
                            when {
                                // The yvalue color, style and width checks must precede plain
                                // "yvalue", which is a prefix of all three.
                                key.startsWith("yvaluecolor") -> curIdx.yValueColor = value
                                key.startsWith("yvaluestyle") -> curIdx.yValueStyle = value
                                key.startsWith("yvaluewidth") -> curIdx.yValueWidth = value
                                // Every other yvalue-prefixed field, numbered or not, is appended
                                // in field order, so "yvalue1" and "yvalue2" give a two-item list.
                                key.startsWith("yvalue") -> curIdx.yValue.add(value)
                                key.startsWith("minmaxy") -> curIdx.minMaxY = value
                                key.startsWith("usermin") -> curIdx.userMin = value
                                key.startsWith("usermax") -> curIdx.userMax = value
                                key.startsWith("logy") -> curIdx.logY = value
                                key.startsWith("inverty") -> curIdx.invertY = value
                                key.startsWith("password") -> curIdx.password = value
                                key.startsWith("description") -> curIdx.description = value
                                key.startsWith("period") -> curIdx.period = value
                                key.startsWith("varstart") -> curIdx.varStart.add(value)
                                key.startsWith("varend") -> curIdx.varEnd.add(value)
                                key.startsWith("varincrement") -> curIdx.varIncrement.add(value)
                            }
                        }
                        else -> {
                            // The record's own name drives the match, so a record whose name is
                            // not in the list loads nothing and leaves isLoaded false, and the B
                            // file is then tried.
                            if (field.name.lowercase(Locale.ROOT) == "indexname") {
                                name = value.lowercase(Locale.ROOT)
                                curIdx = list.firstOrNull { it.indexName.equals(name, true) }
                                if (curIdx != null) {
                                    curIdx.isLoaded = true
                                }
                                // Replaces the ini spelling with the record's spelling, keeping
                                // case-insensitive lookups unchanged.
                                curIdx?.indexName = value
                            }
                        }
                    }
                    if (isDebug) {
                        field.name
                        field.length
                    }
                }
            }
            // Advances by the full field length even when the slice was cut at the record end.
            offset += field.length
        }
    }

    /**
     * Unlike readIniFile, it ignores bracket lines and stores each name in lowercase.
     */
    private fun readFunctionIniFile(fileName: String, list: ArrayList<Function>): ArrayList<Function> {
        val filePath = getFilePath(fileName)

        try {
            val charSet = detectCharset(filePath)

            val lines = File(filePath).readLines(charSet)  // detect charset

            // "함수이름=..." 항목의 함수이름을 배열에 저장
            lines.forEach {
                if (!it.startsWith(";")) { // 주석
                    if (it.contains("=")) {
                        // "SMA=anything" stores "sma"; text after the first "=" is ignored.
                        val name = it.substring(0, it.indexOf("=")).lowercase(Locale.ROOT)

                        val function = Function()

                        function.indexName = name
                        list.add(function)
                    }
                }
            }
        } catch (e: Exception) {
            if (isDebug) {
                e.printStackTrace()
            }
        }
        return list
    }

    /**
     * Same field walk as readRecord, but without numbered slots: entries take the expression,
     * variable names and description.
     */
    private fun readFunctionRecord(ddb: DDB, key: String, list: ArrayList<Function>) {
        val record = ddb.getRecord(key)
        if (record == null || (record?.get(0) != 0x20)) {
            // not found
            return
        }

        var name = ""
        var curIdx: Function? = null
        var offset = 1  // 0x20 + record

        for (field in ddb.fieldArr) {

            if (record.size <= offset) {
                break
            }
            val dataRecord = record.copyOfRange(offset, min(record.size, field.length + offset)).map { it.toByte() }.toByteArray()

            val value = when {
                field.name.lowercase(Locale.ROOT).startsWith("description") -> getResultStringWithFallback(dataRecord)
                else -> getResultString(dataRecord)
            }

            when {
                value == "" -> {}
                else -> {
                    when {
                        name.count() > 0 && curIdx != null -> {
                            val key = field.name.lowercase(Locale.ROOT)
                            when {
                                // Every expression-prefixed field overwrites the previous one, so
                                // the last non-empty one wins.
                                key.startsWith("expression") -> curIdx.expression = value
                                key.startsWith("varname") -> curIdx.varName.add(value)
                                // Exact match only, unlike the prefix checks above.
                                key == "description" -> curIdx.description = value
                            }
                        }
                        else -> {
                            if (field.name.lowercase(Locale.ROOT) == "indexname") {
                                name = value.lowercase(Locale.ROOT)
                                curIdx = list.firstOrNull { it.indexName.equals(name, true) }
                                if (curIdx != null) {
                                    curIdx.isLoaded = true
                                }
                                curIdx?.indexName = value
                            }
                        }
                    }
                    if (isDebug) {
                        field.name
                        field.length
                    }
                }
            }
            offset += field.length
        }
    }

    /**
     * Decodes the bytes as EUC-KR and trims surrounding whitespace.
     */
    internal fun getResultStringForEUCKR(bytes: ByteArray): String {
        val charset = Charset.forName("EUC-KR")  // Define a character set
        val result = String(bytes, charset).trim()
        return result
    }

    /**
     * Removes NUL characters anywhere in the text before trimming, so zero-padded fields shrink to
     * their content or to "".
     */
    internal fun getResultStringForUTF8(bytes: ByteArray): String {
        val charset = Charset.forName("UTF-8")  // Define a character set
        val result = String(bytes, charset).replace("\u0000", "").trim()
        return result
    }

    /**
     * An empty UTF-8 result, or one containing the replacement character U+FFFD from undecodable
     * bytes, is decoded again as EUC-KR.
     */
    internal fun getResultStringForUTF8WithEUCKRFallback(bytes: ByteArray): String {
        val utf8 = getResultStringForUTF8(bytes)
        val hasInvalidChar = utf8.contains("\uFFFD")

        when {
            utf8.count() == 0 || hasInvalidChar -> return getResultStringForEUCKR(bytes)
            else -> return utf8
        }
    }

    /**
     * Uses only the last character: "varname12" gives 2; "" gives 0.
     */
    internal fun getFieldIndexForEUCKR(text: String): Int {
        val char = text.lastOrNull()
        return char?.toString()?.toInt() ?: 0
    }

    /**
     * Uses all trailing digits: "varname12" gives 12; a name with no trailing digits gives 0.
     */
    internal fun getFieldIndexForUTF8(text: String): Int {
        val pattern = "\\d+$".toRegex() // Define the regular expression pattern

        val matchResult = pattern.find(text)

        if (matchResult != null) {
            val number = matchResult.value
            return number.toInt()
        }
        return 0
    }

    /**
     * Probes a file as EUC-KR, then as UTF-16LE, and falls back to EUC-KR.
     */
    private fun detectCharset(filePath: String): Charset {
        charsetMap[filePath]?.let {
            return it
        }

        // default charset: euc-kr
        var charSet = Charset.forName("EUC-KR")
        try {
            var file = File(filePath)
            var lines = file.readLines(charSet!!)

            // ";" 또는 "[" 글자로 시작하는 경우 euc-kr
            if (lines.count() >= 0 && (lines[0].startsWith(";") || lines[0].startsWith("[")) ) {
                charsetMap[filePath] = charSet
                return charSet
            }
        } catch (e: Exception) {
            if (isDebug) {
                e.printStackTrace()
            }
        }
        // Selected only when the decoded first line starts with the byte-order mark U+FEFF.
        charSet = Charset.forName("UTF-16LE")
        try {
            var file = File(filePath)
            var lines = file.readLines(charSet!!)

            // BOM(0xFEFF) 문자로 시작하는 경우 utf-16
            if (lines.count() >= 0 && lines[0].startsWith("\uFEFF")) {
                charsetMap[filePath] = charSet
                return charSet
            }
        } catch (e: Exception) {
            if (isDebug) {
                e.printStackTrace()
            }
        }
        // Returned without caching.
        charSet = Charset.forName("EUC-KR")
        return charSet
    }

    /**
     * Holds one ini entry and, once loaded, its record fields; all values stay as raw strings.
     */
    class Indicator(expCount: Int, varCount: Int) {
        // basic values
        var isLoaded = false
        var index = -1
        var groupName = ""
        var indexName = ""
        var extIndex = ""

        // lines
        var showLine = Array<String>(expCount) { "" }
        var expName = Array<String>(expCount) { "" }
        var expression = Array<String>(expCount) { "" }
        var lineType = Array<String>(expCount) { "" }
        var lineColor = Array<String>(expCount) { "" }
        var lineStyle = Array<String>(expCount) { "" }
        var lineWidth = Array<String>(expCount) { "" }
        var lineUpColor = Array<String>(expCount) { "" }
        var lineDnColor = Array<String>(expCount) { "" }
        var lineUpValue = Array<String>(expCount) { "" }
        var lineDnValue = Array<String>(expCount) { "" }
        var lineCompMethod = Array<String>(expCount) { "" }

        // variables
        var varName = Array<String>(varCount) { "" }
        var varValue = Array<String>(varCount) { "" }

        // indexes
        var yValue = ArrayList<String>()
        var yValueColor = ""
        var yValueStyle = ""
        var yValueWidth = ""
        var minMaxY = ""
        var userMin = ""
        var userMax = ""
        var logY = ""
        var invertY = ""
        var password = ""
        var description = ""
        var period = ""
        var varStart = ArrayList<String>()
        var varEnd = ArrayList<String>()
        var varIncrement = ArrayList<String>()
    }

    /**
     * A function entry: the ini gives the lowercase name, and the record fills the expression,
     * variable names and description.
     */
    class Function {
        var isLoaded = false
        var indexName = ""
        var expression = ""
        var varName = ArrayList<String>()
        var description = ""
    }
}
