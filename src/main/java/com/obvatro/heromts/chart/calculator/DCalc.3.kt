package com.obvatro.heromts.chart.calculator

import java.lang.reflect.Method

/**
 * Evaluates chart formulas, dispatching vector functions by name through reflection to VF_ methods
 * that each take a String argument.
 */
class DCalc constructor() {

    /**
     * Per-instance guard recording that initVectorFunction ran to the end. It is not reset
     * anywhere in this class.
     */
    private var m_bInitVectorFunc : Boolean = false

    companion object {
        /**
         * Shared by all DCalc instances through the companion object, while the init flag is per
         * instance. Each instance that initialises writes the same keys again. A plain HashMap has
         * no locking, so concurrent initialisation from several threads is not coordinated.
         */
        private var mapVectorFunc : HashMap<String, Method> = HashMap()
    }


    // Maps each vector function name, English or Korean, to the method that evaluates it.
    private fun initVectorFunction()
    {
        // getMethod finds only public methods, so every VF_ target must stay public and take
        // exactly one String. A rename or signature change throws NoSuchMethodException here, at
        // initialisation rather than at call time. Each Method is resolved on DCalc, so invoking
        // it needs a DCalc receiver.
        mapVectorFunc["if"] = DCalc::class.java.getMethod("VF_if", String::class.java)

        mapVectorFunc["만일"] = DCalc::class.java.getMethod("VF_if",String::class.java)
        mapVectorFunc["만일"] = DCalc::class.java.getMethod("VF_if",String::class.java)

        mapVectorFunc["stdev"] = DCalc::class.java.getMethod("VF_stdev",String::class.java)
        mapVectorFunc["표준편차"] = DCalc::class.java.getMethod("VF_stdev",String::class.java)
        // English keys are all lowercase, so a lookup by the exact key must use the same lowercase
        // spelling.
        mapVectorFunc["sum"] = DCalc::class.java.getMethod("VF_sum",String::class.java) /// 합산~
        mapVectorFunc["합계"] = DCalc::class.java.getMethod("VF_sum",String::class.java)
        mapVectorFunc["esum"] = DCalc::class.java.getMethod("VF_esum",String::class.java) /// 지수 합산~

        mapVectorFunc["min"] = DCalc::class.java.getMethod("VF_min",String::class.java)  /// 최소값
        mapVectorFunc["최소값"] = DCalc::class.java.getMethod("VF_min",String::class.java)
        mapVectorFunc["max"] = DCalc::class.java.getMethod("VF_max",String::class.java)/// 최대값
        mapVectorFunc["최대값"] = DCalc::class.java.getMethod("VF_max",String::class.java)

        mapVectorFunc["ma"] = DCalc::class.java.getMethod("VF_ma",String::class.java)  /// 이동단순평균
        mapVectorFunc["이평"] = DCalc::class.java.getMethod("VF_ma",String::class.java)
        mapVectorFunc["avg"] = DCalc::class.java.getMethod("VF_avg",String::class.java)  /// 이동 단순평균
        mapVectorFunc["평균"] = DCalc::class.java.getMethod("VF_avg",String::class.java)
        mapVectorFunc["eavg"] = DCalc::class.java.getMethod("VF_eavg",String::class.java)  /// 지수평균
        mapVectorFunc["지수평균"] = DCalc::class.java.getMethod("VF_eavg",String::class.java)
        mapVectorFunc["wavg"] = DCalc::class.java.getMethod("VF_wavg",String::class.java)  ////  가중평균
        mapVectorFunc["가중평균"] = DCalc::class.java.getMethod("VF_wavg",String::class.java)
        mapVectorFunc["tavg"] = DCalc::class.java.getMethod("VF_tavg",String::class.java)  /// 삼각평균
        mapVectorFunc["삼각평균"] = DCalc::class.java.getMethod("VF_tavg",String::class.java)
        mapVectorFunc["gavg"] = DCalc::class.java.getMethod("VF_gavg",String::class.java)  /// 기하평균
        mapVectorFunc["기하평균"] = DCalc::class.java.getMethod("VF_gavg",String::class.java)
        mapVectorFunc["havg"] = DCalc::class.java.getMethod("VF_havg",String::class.java)  /// 조화평균
        mapVectorFunc["조화평균"] = DCalc::class.java.getMethod("VF_havg",String::class.java)

        mapVectorFunc["highest"] = DCalc::class.java.getMethod("VF_highest",String::class.java) ///// 최고값
        mapVectorFunc["최고값"] = DCalc::class.java.getMethod("VF_highest",String::class.java)
        mapVectorFunc["lowest"] = DCalc::class.java.getMethod("VF_lowest",String::class.java)  //// 최저값
        mapVectorFunc["최저값"] = DCalc::class.java.getMethod("VF_lowest",String::class.java)
        mapVectorFunc["shift"] = DCalc::class.java.getMethod("VF_shift",String::class.java)  ///// shift
        mapVectorFunc["ref"] = DCalc::class.java.getMethod("VF_ref",String::class.java) ///  ref
        mapVectorFunc["crossdown"] = DCalc::class.java.getMethod("VF_crossdown",String::class.java)  ///// crossdown
        mapVectorFunc["하향돌파"] = DCalc::class.java.getMethod("VF_crossdown",String::class.java)
        mapVectorFunc["crossup"] = DCalc::class.java.getMethod("VF_crossup",String::class.java)  ///// crossup
        mapVectorFunc["상향돌파"] = DCalc::class.java.getMethod("VF_crossup",String::class.java)
        mapVectorFunc["swinghigh"] = DCalc::class.java.getMethod("VF_swinghigh",String::class.java)  ///// swing high
        mapVectorFunc["swinglow"] = DCalc::class.java.getMethod("VF_swinghigh",String::class.java) ////// swing low
        mapVectorFunc["valuewhen"] = DCalc::class.java.getMethod("VF_valuewhen",String::class.java) ////// valuewhen
        mapVectorFunc["barssince"] = DCalc::class.java.getMethod("VF_barssince",String::class.java)

        // Day-based functions have English keys only. No Korean alias is registered for them.
        mapVectorFunc["dayopen"] = DCalc::class.java.getMethod("VF_DayOpen",String::class.java)
        mapVectorFunc["dayhigh"] = DCalc::class.java.getMethod("VF_DayHigh",String::class.java)
        mapVectorFunc["daylow"] = DCalc::class.java.getMethod("VF_DayLow",String::class.java)
        mapVectorFunc["dayclose"] = DCalc::class.java.getMethod("VF_DayClose",String::class.java)

        mapVectorFunc["predayopen"] = DCalc::class.java.getMethod("VF_PreDayOpen",String::class.java)
        mapVectorFunc["predayclose"] = DCalc::class.java.getMethod("VF_PreDayClose",String::class.java)
        mapVectorFunc["predayhigh"] = DCalc::class.java.getMethod("VF_PreDayHigh",String::class.java)
        mapVectorFunc["predaylow"] = DCalc::class.java.getMethod("VF_PreDayLow",String::class.java)

        mapVectorFunc["npredayopen"] = DCalc::class.java.getMethod("VF_nPreDayOpen",String::class.java)
        mapVectorFunc["npredayhigh"] = DCalc::class.java.getMethod("VF_nPreDayHigh",String::class.java)
        mapVectorFunc["npredaylow"] = DCalc::class.java.getMethod("VF_nPreDayLow",String::class.java)
        mapVectorFunc["npredayclose"] =DCalc::class. java.getMethod("VF_nPreDayClose",String::class.java)
        mapVectorFunc["dayindex"] = DCalc::class.java.getMethod("VF_DayIndex",String::class.java)
        mapVectorFunc["countsince"] = DCalc::class.java.getMethod("VF_CountSince",String::class.java)
        mapVectorFunc["highestsince"] = DCalc::class.java.getMethod("VF_HighestSince",String::class.java)
        mapVectorFunc["lowestsince"] = DCalc::class.java.getMethod("VF_HighestSince",String::class.java)

        mapVectorFunc["cci"] = DCalc::class.java.getMethod("VF_cci",String::class.java)

        mapVectorFunc["nvi"] = DCalc::class.java.getMethod("VF_nvi",String::class.java)
        mapVectorFunc["pvi"] = DCalc::class.java.getMethod("VF_pvi",String::class.java)
        mapVectorFunc["ad"] = DCalc::class.java.getMethod("VF_ad",String::class.java)
        mapVectorFunc["pvt"] = DCalc::class.java.getMethod("VF_PVT",String::class.java)

        // The name-to-method pairing here is what callers get, whatever the key suggests. Change a
        // key's target only together with its callers' expectations.
        mapVectorFunc["linearregressionvalue"] = DCalc::class.java.getMethod("VF_LinearRegressionValue",String::class.java)
        mapVectorFunc["linearregressionslope"] = DCalc::class.java.getMethod("VF_LinearRegressionValue",String::class.java)
        mapVectorFunc["correlation"] = DCalc::class.java.getMethod("VF_Correlation",String::class.java)
        mapVectorFunc["rsquared"] = DCalc::class.java.getMethod("VF_Rsquared",String::class.java)
        mapVectorFunc["zigzag"] = DCalc::class.java.getMethod("VF_ZigZag",String::class.java)

        mapVectorFunc["sar"] = DCalc::class.java.getMethod("VF_sar",String::class.java)
        mapVectorFunc["파라볼릭"] = DCalc::class.java.getMethod("VF_sar",String::class.java)
        mapVectorFunc["csar"] = DCalc::class.java.getMethod("VF_csar",String::class.java)
        mapVectorFunc["c파라볼릭"] = DCalc::class.java.getMethod("VF_csar",String::class.java)

        mapVectorFunc["rsi"] = DCalc::class.java.getMethod("VF_rsi",String::class.java)
        mapVectorFunc["avgif"] = DCalc::class.java.getMethod("VF_avgif",String::class.java)
        mapVectorFunc["stdevif"] = DCalc::class.java.getMethod("VF_stdevif",String::class.java)

        mapVectorFunc["linearregvalue"] = DCalc::class.java.getMethod("VF_LinearRegValue",String::class.java)
        mapVectorFunc["stderror"] = DCalc::class.java.getMethod("VF_StdError",String::class.java)
        mapVectorFunc["supertrend"] = DCalc::class.java.getMethod("VF_SuperTrend",String::class.java)
        mapVectorFunc["dayvolume"] = DCalc::class.java.getMethod("VF_DayVolume",String::class.java)

        mapVectorFunc["predayvolume"] = DCalc::class.java.getMethod("VF_PreDayVolume",String::class.java)
        mapVectorFunc["npredayvolume"] = DCalc::class.java.getMethod("VF_nPreDayVolume",String::class.java)

        // Set only after every lookup above has returned. If any getMethod throws, the flag stays
        // false and the map keeps whatever entries were already put.
        m_bInitVectorFunc = true
    }

}
