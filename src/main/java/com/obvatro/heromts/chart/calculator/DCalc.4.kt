package com.obvatro.heromts.chart.calculator

import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

public class DCalc {
    companion object {
        private var mapVectorFunc = HashMap<String, Method>()
    }

    private var c = DVector()
    private var o = DVector()
    private var h = DVector()
    private var l = DVector()
    private var v = DVector()
    private var d = DVector()
    private var vDayOrNight = DVector()
    private var vBusinessDay = DVector()
    private var basis = DVector()
    private var amount = DVector()
    private var oi = DVector()
    /**
     * Entries are picked by the index argument of the R data variable.
     */
    private var r = ArrayList<DVector>()


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Vector Function
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private var m_bInitVectorFunc = false


    private fun isVectorFunction(s: String): Boolean {
        // The flag is per instance while mapVectorFunc is shared, so initVectorFunction is called
        // on each new instance's first lookup.
        if (!m_bInitVectorFunc)
            initVectorFunction()

        // Korean names have no case, so lowercasing only affects Latin names.
        val s1 = s.lowercase(Locale.getDefault())
        // A name only counts when it is mapped to a non-null Method.
        return if (mapVectorFunc.keys.contains(s1) && mapVectorFunc[s1] != null)
            true
        else
            false
    }

    /**
     *
     * 주어진 문자열이 벡터함수 처리가 가능하다면 처리한다
     */
    private fun processVectorFunction(s: String): DVector? {

        if (!m_bInitVectorFunc) initVectorFunction()
        val s1 = s.lowercase(Locale.getDefault())

        // The lowercased name is passed on so that functions shared by several names can tell them apart
        return when (s1) {
            "stdevif" -> VF_stdevif(s1)
            "linearregvalue" -> VF_LinearRegValue(s1)
            "supertrend" -> VF_SuperTrend(s1)
            "npredayvolume" -> VF_nPreDayVolume(s1)
            "npredaylow" -> VF_nPreDayLow(s1)
            "predaylow" -> VF_PreDayLow(s1)
            "daylow" -> VF_DayLow(s1)
            "lowest" -> VF_lowest(s1)
            "countsince" -> VF_CountSince(s1)
            "rsquared" -> VF_Rsquared(s1)
            "valuewhen" -> VF_valuewhen(s1)
            "zigzag" -> VF_ZigZag(s1)
            "predayclose" -> VF_PreDayClose(s1)
            "swinglow" -> VF_swinghigh(s1)
            "ad" -> VF_ad(s1)
            "if" -> VF_if(s1)
            "ma" -> VF_ma(s1)
            "avg" -> VF_avg(s1)
            "cci" -> VF_cci(s1)
            "max" -> VF_max(s1)
            "min" -> VF_min(s1)
            "nvi" -> VF_nvi(s1)
            "pvi" -> VF_pvi(s1)
            "pvt" -> VF_PVT(s1)
            "ref" -> VF_ref(s1)
            "rsi" -> VF_rsi(s1)
            "sar" -> VF_sar(s1)
            "sum" -> VF_sum(s1)
            "만일" -> VF_if(s1)
            "이평" -> VF_ma(s1)
            "평균" -> VF_avg(s1)
            "합계" -> VF_sum(s1)
            "csar" -> VF_csar(s1)
            "eavg" -> VF_eavg(s1)
            "esum" -> VF_esum(s1)
            "gavg" -> VF_gavg(s1)
            "havg" -> VF_havg(s1)
            "tavg" -> VF_tavg(s1)
            "wavg" -> VF_wavg(s1)
            "최고값" -> VF_highest(s1)
            "최대값" -> VF_max(s1)
            "최소값" -> VF_min(s1)
            "최저값" -> VF_lowest(s1)
            "avgif" -> VF_avgif(s1)
            "shift" -> VF_shift(s1)
            "stdev" -> VF_stdev(s1)
            "dayvolume" -> VF_DayVolume(s1)
            "predayvolume" -> VF_PreDayVolume(s1)
            "linearregressionslope" -> VF_LinearRegressionValue(s1)
            "linearregressionvalue" -> VF_LinearRegressionValue(s1)
            "npredayclose" -> VF_nPreDayClose(s1)
            "npredayhigh" -> VF_nPreDayHigh(s1)
            "npredayopen" -> VF_nPreDayOpen(s1)
            "lowestsince" -> VF_HighestSince(s1)
            "highest" -> VF_highest(s1)
            "predayhigh" -> VF_PreDayHigh(s1)
            "predayopen" -> VF_PreDayOpen(s1)
            "crossup" -> VF_crossup(s1)
            "highestsince" -> VF_HighestSince(s1)
            "가중평균" -> VF_wavg(s1)
            "기하평균" -> VF_gavg(s1)
            "stderror" -> VF_StdError(s1)
            "crossdown" -> VF_crossdown(s1)
            "dayhigh" -> VF_DayHigh(s1)
            "dayopen" -> VF_DayOpen(s1)
            "swinghigh" -> VF_swinghigh(s1)
            "삼각평균" -> VF_tavg(s1)
            "상향돌파" -> VF_crossup(s1)
            "조화평균" -> VF_havg(s1)
            "지수평균" -> VF_eavg(s1)
            "파라볼릭" -> VF_sar(s1)
            "표준편차" -> VF_stdev(s1)
            "하향돌파" -> VF_crossdown(s1)
            "correlation" -> VF_Correlation(s1)
            "c파라볼릭" -> VF_csar(s1)
            "dayclose" -> VF_DayClose(s1)
            "dayindex" -> VF_DayIndex(s1)
            "barssince" -> VF_barssince(s1)
            else -> null
        }
    }

    /**
     * Keep these names in step with processDataVariable; a name accepted here but not matched
     * there falls through to error(1).
     */
    private fun isDataVariable(name: String): Boolean {
        val s = name.lowercase(Locale.getDefault())
        if (s == "o" || s == "open" || s == "시가") return true
        if (s == "h" || s == "high" || s == "고가") return true
        if (s == "l" || s == "low" || s == "저가") return true
        if (s == "c" || s == "close" || s == "종가") return true
        if (s == "d" || s == "date" || s == "일자") return true
        if (s == "r") return true
        if (s == "v" || s == "volume" || s == "거래량") return true
        if (s == "oi" || s == "openinterest" || s == "미결제약정") return true
        if (s == "time" || s == "시간") return true
        if (s == "day_or_night" || s == "주야간구분") return true
        if (s == "businessday" || s == "영업일") return true
        if (s == "basis" || s == "베이시스") return true
        if (s == "amount" || s == "거래대금") return true
        if (s == "year" || s == "년") return true
        if (s == "month" || s == "월") return true
        if (s == "today") return true
        return false
    }

    /**
     * 데이터변수 (open, high, low, close, date, volume) 리턴
     */
    private fun processDataVariable(name: String): DVector? {
        val s = name.lowercase(Locale.getDefault())

        // These return the held vectors themselves, so a caller that changes one changes this
        // instance's series.
        if (s == "c" || s == "close" || s == "종가") return c
        if (s == "o" || s == "open" || s == "시가") return o
        if (s == "h" || s == "high" || s == "고가") return h
        if (s == "l" || s == "low" || s == "저가") return l
        if (s == "v" || s == "volume" || s == "거래량") return v
        if (s == "oi" || s == "openinterest" || s == "미결제약정") return oi
        if (s == "amount" || s == "거래대금") return amount
        if (s == "basis" || s == "베이시스") return basis
        if (s == "r" || name == "R") {
            // The index comes from the expression evaluated by expr(); a null result selects index
            // 0 and the value is truncated by toInt.
            val vector = expr()
            val idx = toInt(if (vector != null) vector.get(0) else 0.0)
            // An index not below r.size yields null instead of throwing.
            if (r.size > idx) return r[idx]
            return null
        }
        if (s == "businessday" || s == "영업일") return vBusinessDay
        if (s == "day_or_night" || s == "주야간구분") return vDayOrNight

        // 일자, 시간
        val vector = DVector(d.size)
        vector.startIndex = d.startIndex

        var bTime = false

        when (s) {
            "d" -> bTime = false
            "date" -> bTime = false
            "일자" -> bTime = false
            "time" -> bTime = true
            "시간" -> bTime = true
            "today" -> {
                // Reads the device clock in the default locale; if the formatted text does not
                // parse, every element becomes NaN.
                val compDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toDoubleOrNull() ?: Double.NaN
                // Every slot gets the same value, so the result has d's length but does not vary
                // per bar.
                for (i in 0 until d.size) {
                    vector.v[i] = compDate
                }
                return vector
            }
            else -> return error(1)
        }

        if (bTime) {
            for (i in 0 until d.size) {
                // 10E+7 is 100,000,000, so values of nine or more digits are taken to carry a time
                // and % 1000000 keeps the last six digits; a value ending in 093000 gives 93000.
                if (d.v[i] > 10E+7) vector.v[i] = d.v[i] % 1000000   // HHMMSS
                else vector.v[i] = 0.0
            }
        } else {
            for (i in 0 until d.size) {
                // Values of eight digits or fewer are already YYYYMMDD and pass through unchanged;
                // longer ones are reduced by DDateUtil.getCompDate.
                if (d.v[i] > 10E+7) vector.v[i] = DDateUtil.getCompDate(d.v[i]).toDouble()      // YYYYMMDD
                else vector.v[i] = d.v[i]
            }
        }
        return vector
    }



}
