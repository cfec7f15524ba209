package com.obvatro.heromts.chart.calculator

import java.lang.reflect.Method
import kotlin.math.max
import kotlin.math.min

// Series functions for value-when, bars-since, and the day and pre-day open, high, low and close.
class DCalc {

	// '전체 계산 필요함' 표시
	private var BlAllCalcNeeded = false

	private val m_dateUtil = DDateUtil()
	private var close = DVector()
	private var open = DVector()
	private var high = DVector()
	private var low = DVector()
	private var volume = DVector()
	private var dates = DVector()
	private var vBusinessDay = DVector()
	
	
	//
	// valuewhen : curcond가 0 이 아닌 지점에서, 그 위치로부터 count번째로 0 이 아닌 지점의 value 값을 채움
	//
	// 인자 순서 : count, curcond, value
	// curcond : 지정한 값이 0 이 아닌 값 (ex : close > 10)
	// value : 지정한 값 (ex : ohlc)
	// count : 지정한 값을 가져오기 위해 현재 curcond의 위치로 부터 0 이 아닌 count 지점위치
	//
	fun VF_valuewhen(_s: String): DVector? {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 첫번째 인자 - count
		val vCount = expr() ?: return null

		// 두번째 인자 - curcond
		tmp = expr() ?: return null

		val vCurcond = tmp

		// 세번째 인자 - value
		tmp = expr() ?: return null

		val vValue = tmp

		
		val nStartIdx = max(vCurcond.startIndex, vValue.startIndex)
		val nEndIdx = min(vCurcond.size, vValue.size)
		var nCount = 0
		val retVector = DVector(nEndIdx)
		var nVIndex = 0
		var i: Int
		var j: Int

		// Only the first element of the count series is read. A value below 1 sets the start past
		// any real index, raises error 5 and returns the empty result.
		val nCountTarget = toInt(vCount[0])
		if (nCountTarget < 1) {
			retVector.startIndex = 10000000
			error(5)
			return retVector
		}

		i = nStartIdx
		var bFirstSet = true

		// Example with count 2 and a condition nonzero at 3, 7 and 9. Bar 3 is skipped, since only
		// one hit has been seen. Bar 7 takes value[3], bar 8 keeps value[3], and bar 9 takes
		// value[7].
		while (i < nEndIdx) {
			if (vCurcond[i] != 0.0) {
				nCount++
				// count에 도달하기 전에는 값을 채우지 않음
				if (nCount < nCountTarget) {
					i++
					continue
				}
				if (bFirstSet == true) {
					retVector.startIndex = i
					bFirstSet = false
				}
				if (1 == nCountTarget) {
					nVIndex = i
				} else {
					// nBackCount starts at 1 because bar i itself is the first hit. The walk back
					// stops at the count-th hit or at nStartIdx.
					var nBackCount = 1
					j = i - 1
					while (nStartIdx <= j) {
						if (vCurcond[j] != 0.0) {
							nBackCount++
						}
						if (nBackCount == nCountTarget) {
							nVIndex = j
							break
						}
						if (j == nStartIdx)
							break
						j--
					}
				}
			}
			// This also runs on bars whose condition is zero, so they repeat the value from the
			// last hit.
			retVector.set(i, vValue[nVIndex])
			i++
		}
		// nVIndex is still 0 when no bar reached the count. The start is then pushed past any real
		// index so nothing is drawn.
		if (nVIndex == 0) {
			retVector.startIndex = 10000000;
		}
		return retVector
	}


	//
	// barssince : 지정한 위치(condition)에 true 인 값이 경우 전체 깂에 대하 과거의
	// count값을 채움
	//
	//
	fun VF_barssince(_s: String): DVector? {
		var i: Int
		
		BlAllCalcNeeded = true

		val vConditional = expr() ?: return null

		// 보편적이지 않은 경우의 처러
		i = max(vConditional.findFirstNonZeroIndex(), 0)

		val nSize = vConditional.size
		val retVector = DVector(nSize)
		retVector.size = nSize
		// Output starts at the first nonzero condition. The max with 0 above keeps a negative
		// result from being used as an index.
		retVector.startIndex = i
		var nCount = 0

		// The counter resets at each nonzero bar and grows by one per bar. For hits at 2 and 5,
		// bars 2 to 6 get 0, 1, 2, 0, 1.
		while (i < nSize) {
			if (vConditional[i] != 0.0)
				nCount = 0
			retVector.v[i] = nCount.toDouble()

			nCount++
			i++
		}

		return retVector
	}


	// 일자가 바뀐 첫 지점부터 각 일자의 시가로 채움
	fun VF_DayOpen(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		// A leading business-day value of 0 or less means that series cannot be used. The calendar
		// dates series and getDateByDay are used instead.
		var i: Int = toInt(vBusinessDay[nFStart])

		if (i <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		// The start stays at this out-of-range sentinel unless a day change is found, so a series
		// that never changes day draws nothing.
		retVector.startIndex = 10000000

		// i is reset to each bar's day, so every bar is compared with the one before it. The bars
		// of the first day are never filled.
		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {

			val z = m_dateUtil.execute(f[0], DateSeries, j)
			if (i != z) {
				retVector.startIndex = j
			} else {
				j++
				i = z
				continue
			}

			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = open[zCount] // 시가
			zCount++

			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					retVector.v[zCount] = open[zCount]
				} else {
					retVector.v[zCount] = retVector.v[zCount - 1]
				}
				zCount++
				zBack = Today
			}

			// The fill pass runs once, from the first day change to the end, and then leaves the
			// outer loop.
			break
		}

		return retVector
	}

	
	// 일자가 바뀐 첫 지점부터 각 일자의 현재까지의 최고값으로 채움
	fun VF_DayHigh(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var i: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (i <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = 10000000

		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {
			val z = m_dateUtil.execute(f[0], DateSeries, j)
			if (i != z) {
				retVector.startIndex = j
				bRet = true
				break
			}
			j++
			i = z
		}

		if (bRet == true) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = high[zCount]
			zCount++

			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					retVector.v[zCount] = high[zCount]
				} else {
					// This is a running high within the day. It resets to the bar's own high on
					// the first bar of each new day.
					retVector.v[zCount] = max(high[zCount], retVector.v[zCount - 1]) // 고가
				}
				zCount++
				zBack = Today
			}
		}
		return retVector
	}


	
	// 일자가 바뀐 첫 지점부터 각 일자의 현재까지의 최저값으로 채움
	fun VF_DayLow(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var i: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (i <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = 10000000

		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {
			val z = m_dateUtil.execute(f[0], DateSeries, j)
			if (i != z) {
				retVector.startIndex = j
				bRet = true
				break
			}
			j++
			i = z
		}

		if (bRet == true) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = low[zCount] // 저가
			zCount++

			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					retVector.v[zCount] = low[zCount]
				} else {
					// This is a running low within the day. It resets on the first bar of each new
					// day.
					retVector.v[zCount] = min(low[zCount], retVector.v[zCount - 1]) // 저가
				}
				zCount++
				zBack = Today
			}
		}
		return retVector
	}
	
	//================================= dayclose
	// 각 일자 구간을 그 일자의 마지막 종가로 채움
	fun VF_DayClose(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var i: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (i <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = 10000000

		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {
			val z = m_dateUtil.execute(f[0], DateSeries, j)
			if (i != z) {
				retVector.startIndex = j
				bRet = true
				break
			}
			j++
			i = z
		}

		if (bRet == true) {
			val zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)

			var zCount2 = retVector.startIndex + 1
			var zCount3 = retVector.startIndex
			var fCloseBack = close[zCount3]
			var nEndIndex = 0

			// zCount3 marks where the current day starts. fCloseBack tracks the latest close, so
			// on a day change it holds the previous day's last close.
			while (zCount2 < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount2)
				if (zBack != Today) {
					// The do-while stops only on equality, so this guard keeps it from running
					// when the range is empty.
					if (zCount3 <= nEndIndex) {
						do {
							retVector.v[zCount3] = fCloseBack
							zCount3++
						} while (zCount3 != nEndIndex + 1)
					}
					zCount3 = zCount2
					fCloseBack = close[zCount2] // 종가
				} else {
					fCloseBack = close[zCount2] // 종가
				}
				nEndIndex = zCount2
				zCount2++
				zBack = Today
			}

			// The last day is flushed here with its most recent close, because no later day change
			// would write it.
			if (zCount3 <= nEndIndex) {
				do {
					retVector.v[zCount3] = fCloseBack
					zCount3++
				} while (zCount3 != nEndIndex + 1)
			}
		}
		return retVector
	}
	
	
	// 두번째로 일자가 바뀐 지점부터 전일 시가로 채움
	fun VF_PreDayOpen(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var i: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		// 값이 date일 경우...
		if (i <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = 10000000

		var j = nFStart + 1 // 카운터 인덱스
		// The first change only fixes the open of the first full day. Output begins at the second
		// change, because that is the first bar with a complete prior day.
		var nDayChangeCount = 0
		var nDayChangeIndex = 0
		var nPivot = 0.0

		while (j < nFSize) {
			val z = m_dateUtil.execute(f[0], DateSeries, j)
			if (i != z) {
				nDayChangeCount++
				if (nDayChangeCount == 2) {
					retVector.startIndex = j
					bRet = true
					break
				}
				// For days A (bars 0-2), B (3-5) and C (6-8), this holds open[3]. Bars 6 to 8 then
				// get open[3].
				nPivot = open[j] // 전일 시가
			}
			nDayChangeIndex = j
			j++
			i = z
		}

		if (bRet) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = nPivot
			var zBP = open[zCount] // 시가
			zCount++
			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					val zCurP = open[zCount] // 시가
					// zBP carries the open of the day just ended into the next day. That day shows
					// it on every one of its bars.
					retVector.v[zCount] = zBP
					zBP = zCurP
				} else {
					retVector.v[zCount] = retVector.v[zCount - 1]
				}
				zCount++
				zBack = Today
			}
		}
		return retVector
	}

	
	// 일자가 바뀐 첫 지점부터 전일 종가로 채움
	fun VF_PreDayClose(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var i: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (i <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = 10000000

		var j = nFStart + 1
		while (j < nFSize) {
			val z = m_dateUtil.execute(f[0], DateSeries, j)
			if (i != z) {
				retVector.startIndex = j
				bRet = true
				break
			} else {
				j++
				i = z
			}
		}

		if (bRet == true) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			// The first bar of the new day takes the close of the bar just before it, which is the
			// previous day's last close.
			retVector.v[zCount] = close[zCount - 1]
			zCount++
			while (zCount < nFSize) {
				var Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					// The index is evaluated before the also block runs. The write lands on the
					// current bar, and the increment only advances the loop.
					retVector.v[zCount] = close[zCount - 1].also { zCount++ }
					zBack = Today
				} else {
					retVector.v[zCount] = retVector.v[zCount - 1].also { zCount++ }
					zBack = Today
				}
			}
		}
		return retVector
	}

	// 두번째로 일자가 바뀐 지점부터 전일 고가로 채움
	fun VF_PreDayHigh(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var i: Int = toInt(vBusinessDay[nFStart])
		var nDayChangeCount = 0
		var nPivot = 0.0

		if (i <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = 10000000

		var j = nFStart + 1

		while (j < nFSize) {
			val z: Int = m_dateUtil.execute(f[0],DateSeries, j)
			if (i != z) {
				nDayChangeCount++
				if (nDayChangeCount == 2) {
					// Scanning restarts one bar before the second change. The change at j is then
					// seen inside the loop, which moves the accumulated high into the output.
					retVector.startIndex = j - 1
					var zCount = retVector.startIndex
					var zBack = m_dateUtil.execute(f[0],DateSeries, zCount)
					retVector.v[zCount] = nPivot
					var zBP = nPivot
					zCount++
					while (zCount < nFSize) {
						val Today = m_dateUtil.execute(f[0],DateSeries, zCount)
						if (zBack != Today) {
							zBP = high[zCount]
							retVector.v[zCount] = nPivot
							nPivot = zBP
						} else {
							// nPivot gathers the current day's high while the output keeps showing
							// the previous day's high.
							nPivot = max(nPivot, high[zCount])
							retVector.v[zCount] = retVector.v[zCount - 1]
						}
						zCount++
						zBack = Today
					}
					break
				} else {
					nPivot = high[j]
				}
			}
			// This also covers the change bar itself, where nPivot was just set from the same
			// high.
			if (nDayChangeCount == 1) {
				nPivot = max(nPivot, high[j])
			}
			j++
			i = z
		}
		return retVector
	}

	// 두번째로 일자가 바뀐 지점부터 전일 저가로 채움
	fun VF_PreDayLow(_s: String): DVector {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var i: Int = toInt(vBusinessDay[nFStart])
		var nDayChangeCount = 0
		var nPivot = 0.0

		if (i <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			i = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = 10000000

		var j = nFStart + 1

		while (j < nFSize) {
			val z = m_dateUtil.execute(f[0], DateSeries, j)
			if (i != z) {
				nDayChangeCount++
				if (nDayChangeCount == 2) {

					retVector.startIndex = j - 1
					var zCount = retVector.startIndex
					var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
					retVector.v[zCount] = nPivot
					var zBP = nPivot
					zCount++

					while (zCount < nFSize) {
						val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
						if (zBack != Today) {
							zBP = low[zCount]
							retVector.v[zCount] = nPivot
							nPivot = zBP
						} else {
							// nPivot gathers the current day's low while the output keeps showing
							// the previous day's low.
							nPivot = min(nPivot, low[zCount])
							retVector.v[zCount] = retVector.v[zCount - 1]
						}

						zCount++
						zBack = Today
					}
					break
				} else {
					nPivot = low[j]
				}
			}

			if (nDayChangeCount == 1) {
				nPivot = min(nPivot, low[j])
			}
			j++
			i = z
		}


		return retVector
	}

}
