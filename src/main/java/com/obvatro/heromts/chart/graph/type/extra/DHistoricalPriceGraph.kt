package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

/**
 * 역사적 가격 그래프 클래스
 * - 선 + 영역 + 거래량 바로 구성된 그래프
 */
open class DHistoricalPriceGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    /**
     * Sentinel for "no valid point outside the screen"; compared by identity, never used as an
     * index.
     */
    companion object {
        // 잘못된 인덱스 값을 나타내는 상수
        const val invalidIndexValue = Int.MIN_VALUE
    }
    
    // 영역 비율 (가격 영역, 거래량 영역)
    private var priceAreaRatio = 0.8
    private var volumeAreaRatio = -0.3

    // 영역 그라데이션 컬러
    private var areaStartColor = DChartUtil.hexStringToColorInt("#fdefe7f0") // 시작 색상
    private var areaEndColor = DChartUtil.hexStringToColorInt("#fdefe7f0") // 끝 색상
    
    // 선 속성
    private var lineColor = DChartUtil.hexStringToColorInt("#eb6311") // 라인 색
    private var lineWidth = DChartUtil.getGraphLineWidth(2f)      // 라인 너비
    private var lineStyle = 0                           // 라인 스타일
    private var curveMulti = 0.5f                       // 곡선 배율 (-5 ~ 5)

    // 지표 포인트 속성
    private var innerPointSize = 0f // 포인트 내부 원 크기
    private var innerPointColor = DChartUtil.hexStringToColorInt("#eb6311") // 포인트 내부 원 색
    private var outerPointSize = 0f // 포인트 외곽 원 크기
    private var outerPointColor = DChartUtil.hexStringToColorInt("#eb631130") // 포인트 외곽 원 색

    // 거래량 바 속성
    private var barCornerRadius = arrayOf<Float>() // 바 모서리 라운딩
    private var barColor = DChartUtil.hexStringToColorInt("#d1dbed") // 바 컬러

    // 추가 렌더링 속성
    // 왼쪽 방향 범위에서 현재 존재하는 인덱스 (없으면 -2147483648)
    private var closestValidIndexToLeft = invalidIndexValue
    // 오른쪽 방향 범위에서 현재 존재하는 인덱스 (없으면 -2147483648)
    private var closestValidIndexToRight = invalidIndexValue

    /**
     * Opposite infinities so the first valid value sets both.
     */
    private var volumeMaxValue = Double.NEGATIVE_INFINITY // 거래량 최대값
    private var volumeMinValue = Double.POSITIVE_INFINITY // 거래량 최소값

    /**
     * 그래프 기본 설정 세팅
     */
    override fun build() {
        // 그래프 관련 기본 설정을 직접 지정 (색상은 아래에서 별도 파싱)
        config.vertUnitCalcType = 0
        config.lineCompMethods = arrayOf<Int>(0)
        config.isLog = false
        config.isReverse = false

        // Ratios are applied only in pairs; with fewer than two, the defaults stay.
        if (config.graphAreaRatios.count() > 1) {
            priceAreaRatio = config.graphAreaRatios[0]
            volumeAreaRatio = config.graphAreaRatios[1]
        }

        // Index 0 is the line and index 1 the bar. Up colours feed the area start and the inner
        // point. Down colours feed the area end and the outer point. Each pair needs at least two
        // entries.
        if (config.drawColors.count() > 1) {
            lineColor = DChartUtil.hexStringToColorInt(config.drawColors[0])
            barColor = DChartUtil.hexStringToColorInt(config.drawColors[1])
        }
        if (config.drawUpColors.count() > 1) {
            areaStartColor = DChartUtil.hexStringToColorInt(config.drawUpColors[0])
            innerPointColor = DChartUtil.hexStringToColorInt(config.drawUpColors[1])
        }
        if (config.drawDnColors.count() > 1) {
            areaEndColor = DChartUtil.hexStringToColorInt(config.drawDnColors[0])
            outerPointColor = DChartUtil.hexStringToColorInt(config.drawDnColors[1])
        }
        if (config.lineWidths.count() > 0) {
            lineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[0])
        }
        if (config.lineStyles.count() > 0) {
            lineStyle = config.lineStyles[0]
        }
        // Out-of-range values keep the current multiplier.
        if (config.curveMulti in -5.0..5.0) {
            curveMulti = config.curveMulti.toFloat()
        }

        updateCornerRadius()
    }

    /**
     * 앱 디스플레이 밀도 세팅
     */
    override fun applyDensity() {
        super.applyDensity()
        val density = DChartUtil.displayDensity

        if (config.lineWidths.count() > 0) {
            lineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[0])
        }
        // Point sizes are stored in pixels, scaled by the current density.
        innerPointSize = config.innerPointSize * density
        outerPointSize = config.outerPointSize * density

        // Radii depend on density, so they are recomputed here.
        updateCornerRadius()
    }

    private fun updateCornerRadius() {
        // 바 모서리 라운드 값 (";" 구분, 밀도 적용)
        if (config.barUpCornerRadius.isNotEmpty()) {
            // Unparsable entries become 0. Example: "4;4;0;0" at density 2 gives [8,8,0,0]. When
            // the setting is empty, the previous radii stay.
            val strArr = config.barUpCornerRadius.split(";")

            barCornerRadius = strArr.map { it.toFloatOrNull() ?: 0f }.map {
                it * DChartUtil.displayDensity
            }.toTypedArray()
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    // 계산
    //--------------------------------------------------------------------------------------------------------------------
    /**
     * 그래프 수식 계산
     */
    override fun formulate() {
        // 데이터 요소 복사
        val maElemList = ArrayList<Double>(getDataArrayList(DMTSChartView.ChartDataType.DATE, false))
        val priceElemList = ArrayList<Double>(getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false))

        // 요소값이 없으면 계산할 수 없음
        var preMaValue: Double = maElemList.firstOrNull() ?: return
        val curPriceValue: Double = priceElemList.lastOrNull() ?: return

        // 값이 바뀐 지점의 직전 가격만 기록하고 나머지는 NaN 으로 둔다.
        val size = priceElemList.count()
        // Only the bar just before the value from element 8 changes gets its price; all other
        // slots stay NaN, so the drawn curve joins only these points.
        val line0Elem = ArrayList<Double>(List(size) { Double.NaN })

        for (i in 0 until size) {
            val curMaValue = maElemList[i]
            val preIndex= i - 1

            // 이전 인덱스가 유효하고 값이 바뀌었을 때만 이전 위치에 가격을 기록
            if (preIndex >= 0 && curMaValue != preMaValue) {
                line0Elem[preIndex] = priceElemList[preIndex]
                // From here on, changes are measured against the value that triggered this record.
                preMaValue = curMaValue!!
            }
        }

        // 마지막 위치에는 현재 가격을 넣어준다.
        line0Elem[size-1] = curPriceValue

        setIndicatorData(0, line0Elem)
        setIndicatorData(1, maElemList)
    }

    /**
     * 실시간 틱 조회 시에는 해당 메소드를 호출하도록 한다.
     */
    override fun formulateForReal() {
        // Recomputes the whole series on every tick.
        formulate()
    }

    /**
     *  화면영역 내 최대/최소값 계산
     */
    override fun makeScreenMinMax() {
        // 지표 0번 데이터 사용
        val headArr = getIndicatorData(0)
        if (headArr == null) {
            return
        }

        // 거래량 요소
        val line1Elem = ArrayList<Double>(getDataArrayList(DMTSChartView.ChartDataType.VOLUME, false))

        // Both flags need at least two entries; a single entry disables both.
        val isZeroMin0 = config.zeroVisibles.count() > 1 && config.zeroVisibles[0]
        val isZeroMin1 = config.zeroVisibles.count() > 1 && config.zeroVisibles[1]

        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY

        // 선 계산
        for (dataIndex in 0 until chartView.drawDataCount) {
            val index = chartView.drawDataIndex + dataIndex
            if (index < 0) continue
            if (headArr.size <= index) break

            val valueRaw = headArr[index]
            val value = valueRaw.toDouble()

            // NaN 과 무한이면 건너뜀
            if (value.isInfinite() || value.isNaN()) {
                continue
            }

            maxValue = maxOf(value, maxValue)        // 최대값 계산
            minValue = minOf(value, minValue)        // 최소값 계산
        }

        // Reset on every pass; the sentinel means no valid point was found on that side.
        closestValidIndexToLeft = invalidIndexValue

        // 화면 좌측의 범위 밖에 존재하는 데이터 처리
        // 그래프가 가려지는 현상을 제거하기 위함임.
        var bestBackward = chartView.drawDataIndex - 1
        if (bestBackward >= 0 && bestBackward >= 0) {
            while (true) {
                if (bestBackward < headArr.size) {
                    val valueRaw = headArr[bestBackward]
                    val value = valueRaw.toDouble()
                    if (value.isInfinite() == false && value.isNaN() == false) {
                        // 유효한 값이므로 maxValue, minValue 에 반영
                        maxValue = maxOf(value, maxValue)
                        minValue = minOf(value, minValue)

                        closestValidIndexToLeft = bestBackward
                        break
                    }
                }

                if (bestBackward == 0) {
                    break
                }
                bestBackward -= 1
            }
        }

        closestValidIndexToRight = invalidIndexValue
        // 화면 우측의 범위 밖에 존재하는 데이터 처리
        // 그래프가 가려지는 현상을 제거하기 위함임.
        var bestForward = chartView.drawDataIndex + chartView.drawDataCount
        val arrSize = headArr.size
        if (bestForward < arrSize) {
            while (bestForward < arrSize) {
                val valueRaw = headArr[bestForward]
                val value = valueRaw.toDouble()
                if (value.isInfinite() == false && value.isNaN() == false) {
                    // 유효한 값이므로 maxValue, minValue 에 반영
                    maxValue = maxOf(value, maxValue)
                    minValue = minOf(value, minValue)

                    closestValidIndexToRight = bestForward
                    break
                }

                bestForward += 1
            }
        }

        // 최소값이 0일때 0을 강제
        if (isZeroMin0 && (maxValue == minValue || minValue >= 0)) {
            minValue = 0.0
        }

        // 거래량 바 계산
        volumeMaxValue = Double.NEGATIVE_INFINITY
        volumeMinValue = Double.POSITIVE_INFINITY

        for (index in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + index
            if (dataIndex < 0) continue
            if (line1Elem.size <= dataIndex) break

            val valueRaw = line1Elem[dataIndex]
            val value = valueRaw.toDouble()

            // NaN 과 무한이면 건너뜀
            if (value.isInfinite() || value.isNaN()) {
                continue
            }

            volumeMaxValue = maxOf(value, volumeMaxValue)        // 최대값 계산
            volumeMinValue = minOf(value, volumeMinValue)        // 최소값 계산
        }

        // 최소값이 0일때 0을 강제
        if (isZeroMin1 && (volumeMaxValue == volumeMinValue || volumeMinValue >= 0)) {
            volumeMinValue = 0.0
        }
    }

    /**
     *  그래프 그리기
     * @param _canvas 캔버스
     */
    override fun draw(_canvas: Canvas) {
        // 지표 0번에서 가져옴
        val headArr = getIndicatorData(0) ?: return

        // 영역 그리기 (그라디언트로 채움)
        drawArea(_canvas, headArr);

        // 포인트 그리기
        if (config.isVisiblePoint) {
            drawPoints(_canvas, headArr)
        }

        // 거래량 바 그리기
        drawTradingVolumeBar(_canvas)
    }

    /**
     * 영역 그리기
     * @param canvas 캔버스
     * @param headArr - 영역 계산값1
     */
    private fun drawArea(canvas: Canvas, headArr: ArrayList<Double>) {
        val block = block ?: return
        val rect = getGraphAreaRect(priceAreaRatio)
        val vertUnit = getVertUnit(maxValue, minValue, block, rect)

        var xp = chartView.xpOrg.toDouble()
        val bottomY = block.rect.bottom

        // 첫 시작 포인트 결정
        var startX = (xp + (chartView.barSpace / 2f)).toFloat()

        // A valid point left of the screen exists, so the fill starts at the inner left edge
        // instead of the first bar centre.
        if (closestValidIndexToLeft != invalidIndexValue) {
            // 좌측에 범위를 넘는 데이터가 존재하고 있음.
            startX = chartView.innerAreaRect.left
        }

        // 첫 시작포인트
        path.reset()
        path.moveTo(startX, bottomY)

        val curveLinePath = Path()

        // Starts at the baseline so the first area segment curves up from the bottom. The line
        // path only moves to the first point.
        var lastPt: PointF = PointF(startX, bottomY)  // 직전 위치의 포인트
        var drawStartFlag = true                      // 최초 시작 여부

        // 좌측 범위 밖의 유효한 포인트에서부터 곡선을 시작
        if (closestValidIndexToLeft != invalidIndexValue) {
            // 기준점 설정 및 현재 값의 위치 획득
            val curXp= chartView.getPointXByIndex(closestValidIndexToLeft).toFloat()
            val curValue = headArr[closestValidIndexToLeft]
            val curYp = ((maxValue - curValue) * vertUnit + (rect.top + block.paddingTop)).toFloat()

            curveLinePath.moveTo(curXp, curYp)

            path.lineTo(curXp, curYp)

            lastPt = PointF(curXp, curYp)
            drawStartFlag = false
        }

        val count: Int = chartView.drawDataCount
        for (index in 0 until count) {
            val dataIndex: Int = chartView.drawDataIndex + index
            if (dataIndex < 0) {
                // 데이터 인덱스가 0보다 작은값 (그리기 건너가기)
                xp += chartView.barSpace
                continue
            }

            if (dataIndex >= headArr.size) {
                // 데이터의 길이가 현재 데이터의 인덱스보다 작음 (break)
                break
            }

            val barSpace = chartView.barSpace.toDouble()
            val valueRaw = headArr[dataIndex]
            var value = valueRaw.toDouble()

            // NaN 과 무한이면 건너뜀. 다만 x 좌표(xp)는 계속 이동한다.
            if (value.isNaN() || value.isInfinite()) {
                // Skipped values still advance x, so each point keeps its bar slot and the curve
                // bridges the gap.
                xp += barSpace
                continue
            }

            // log 체크
            if (config.isLog) {
                value = DChartUtil.getLog(value)
            }

            val yp = (maxValue - value) * vertUnit + (rect.top + block.paddingTop)

            // 바 중앙 위치 산출용 오프셋
            val middleOffset = (barSpace / 2.0)

            // 현재 위치
            val nowPt = PointF((xp + middleOffset).toFloat(), yp.toFloat())

            // 직전 위치와의 중간점 및 제어점
            val lastMiddle: PointF = DChartUtil.getMiddlePoint(lastPt, nowPt)
            val ctrl1: PointF = DChartUtil.getControlPoint(lastMiddle, lastPt, curveMulti.toFloat())
            val ctrl2: PointF = DChartUtil.getControlPoint(lastMiddle, nowPt, curveMulti.toFloat())

            // 라인 추가
            if (drawStartFlag) {
                curveLinePath.moveTo(nowPt.x, nowPt.y)
                drawStartFlag = false
            } else {
                // Two quads per step: through the midpoint with previous point, then to the
                // current point. This gives a smooth curve whose bend is set by curveMulti.
                curveLinePath.quadTo(
                    ctrl1.x, ctrl1.y,
                    lastMiddle.x, lastMiddle.y
                )
                curveLinePath.quadTo(
                    ctrl2.x, ctrl2.y,
                    nowPt.x, nowPt.y
                )
            }

            // 영역 추가
            path.quadTo(
                ctrl1.x, ctrl1.y,
                lastMiddle.x, lastMiddle.y
            )
            path.quadTo(
                ctrl2.x, ctrl2.y,
                nowPt.x, nowPt.y
            )

            // 직전 포인트 갱신 및 x 이동
            lastPt = PointF(nowPt.x, nowPt.y)
            // Advances by one barSpace in total, to the start of the next slot.
            xp = xp + middleOffset + middleOffset
        }

        // Only when something was drawn and a valid point lies past the right edge. Both paths
        // then run straight to it, and the fill drops at the inner right edge.
        if (drawStartFlag == false && closestValidIndexToRight != invalidIndexValue) {
            // 그리기가 동작한적이 있고,
            // 우측에 범위를 넘는 데이터가 존재하고 있음.

            // 기준점 설정 및 현재 값의 위치 획득
            val curXp= chartView.getPointXByIndex(closestValidIndexToRight).toFloat()
            val curValue = headArr[closestValidIndexToRight]
            val curYp = ((maxValue - curValue) * vertUnit + (rect.top + block.paddingTop)).toFloat()

            curveLinePath.lineTo(curXp, curYp)
            path.lineTo(curXp, curYp)

            // 우측까지 그리기
            path.lineTo(chartView.innerAreaRect.right, bottomY)
        } else {
            // 마지막 포인트 아래로 내려서 닫기
            path.lineTo(lastPt.x, bottomY)
        }

        // path 닫기 (영역 면적 확정)
        path.close()

        // 캔버스 클리핑 설정
        val clipRect = RectF(
            chartView.innerAreaRect.left,
            block.rect.top,
            chartView.innerAreaRect.left + chartView.innerAreaRect.width(),
            block.rect.bottom
        )

        // Every save is paired with the restore at the end of this method.
        canvas.save()
        canvas.clipRect(clipRect)

        // 영역 그리기 (그라디언트 적용)
        paint.shader = LinearGradient(
            clipRect.left,
            clipRect.top,
            clipRect.left,
            clipRect.bottom,
            intArrayOf(areaStartColor, areaEndColor),
            null,
            Shader.TileMode.CLAMP
        )
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isDither = true

        canvas.drawPath(path, paint)

        // 선 그리기
        if (lineWidth > 0f) {
            // Cleared so the stroke does not reuse the area gradient.
            paint.shader = null;
            paint.color = lineColor
            paint.strokeWidth = lineWidth
            paint.style = Paint.Style.STROKE

            paint.pathEffect = null
            val dashIntervalValue: FloatArray? = DChartUtil.getDashPattern(lineStyle)
            if (dashIntervalValue != null) {
                paint.setPathEffect(DashPathEffect(dashIntervalValue, 0f))
            }

            canvas.drawPath(curveLinePath, paint)

            // Reset so later draws with this paint are not dashed.
            paint.pathEffect = null
        }

        // 클리핑 해제
        canvas.restore()
    }

    /**
     * 포인트 그리기
     * @param canvas 캔버스
     * @param headArr - 영역 계산값1
     */
    private fun drawPoints(canvas: Canvas, headArr: ArrayList<Double>) {
        val block = block ?: return
        val rect: RectF = getGraphAreaRect(priceAreaRatio)
        val vertUnit = getVertUnit(maxValue, minValue, block, rect)
        var xp = chartView.xpOrg.toDouble()

        for (index in 0 until chartView.drawDataCount) {
            val dataIndex: Int = chartView.drawDataIndex + index
            if (dataIndex < 0) {
                // 데이터 인덱스가 0보다 작은값 (그리기 건너가기)
                xp += chartView.barSpace
                continue
            }

            if (dataIndex >= headArr.size) {
                // 데이터의 길이가 현재 데이터의 인덱스보다 작음 (break)
                break
            }

            var barSpace = chartView.barSpace.toDouble()
            val valueRaw = headArr[dataIndex]
            var value: Double = valueRaw.toDouble()

            // NaN 과 무한이면 건너뜀. 다만 x 좌표(xp)는 계속 이동한다.
            if (value.isNaN() || value.isInfinite()) {
                xp += barSpace
                continue
            }

            // log 체크
            if (config.isLog) {
                value = DChartUtil.getLog(value)
            }

            val vertMinValue = (maxValue - value) * vertUnit
            var yp = if (config.isReverse) {
                rect.bottom - block.paddingBottom - vertMinValue
            } else {
                rect.top + block.paddingTop + vertMinValue
            }

            // y 좌표 조정
            if (vertUnit == 0.0) {
                // A zero unit (flat or empty range) puts the points at the vertical middle of the
                // area.
                yp = rect.top + (rect.height() / 2.0)
            }

            barSpace /= 2.0
            xp += barSpace

            // outer 그리기
            DChartUtil.drawFillCircle(canvas, xp, yp, outerPointSize, outerPointColor)
            // inner 그리기
            DChartUtil.drawFillCircle(canvas, xp, yp, innerPointSize, innerPointColor)

            xp += barSpace
        }
    }

    /**
     * 거래량 바 그리기
     * @param canvas 캔버스
     */
    private fun drawTradingVolumeBar(canvas: Canvas) {
        val block = block ?: return
        // 거래량 데이터 (6번 요소)
        val tajArr = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.VOLUME, false)
        val rect = getGraphAreaRect(volumeAreaRatio)
        val vertUnit = getVertUnit(volumeMaxValue, volumeMinValue, block, rect)
        var xp = chartView.xpOrg.toDouble()

        for (index in 0 until chartView.drawDataCount) {
            val dataIndex: Int = chartView.drawDataIndex + index
            if (dataIndex < 0) {
                // 데이터 인덱스가 0보다 작은값 (그리기 건너가기)
                xp += chartView.barSpace
                continue
            }

            if (dataIndex >= tajArr.size) {
                // 데이터의 길이가 현재 데이터의 인덱스보다 작음 (break)
                break
            }

            val barSpace = chartView.barSpace.toDouble()
            val barWidth = chartView.barWidth.toDouble()
            val valueRaw = tajArr[dataIndex]
            var value = valueRaw.toDouble()
            if (value.isNaN() || value.isInfinite()) {
                xp += barSpace
                continue
            }

            // log 체크
            if (config.isLog) {
                value = DChartUtil.getLog(value)
            }

            // 최대값과의 차이 (바 시작 위치 계산용)
            var beWadeHeight: Double = (volumeMaxValue - value)
            // 바 높이
            var ht: Double
            // The bar hangs from startY downward by value*unit. Example: unit 2, max 50, value 20
            // gives startY = top+padding+60 and height 40.
            if (value > 0.0) {
                // 최소 라인 (실선이 안보이지 않게)
                ht = (value * vertUnit)
                ht = maxOf(ht, DChartUtil.minimumLineWidth)
                // A bar no taller than the minimum width becomes negative, so it extends upward
                // from startY by the minimum width.
                if (ht <= DChartUtil.minimumLineWidth) {
                    ht = -DChartUtil.minimumLineWidth
                }
            } else {
                ht = (value * vertUnit)
                // Zero or negative values always extend upward by at least the minimum width.
                ht = minOf(ht, -DChartUtil.minimumLineWidth)
            }

            // 비율 계산
            beWadeHeight = (beWadeHeight * vertUnit)

            var startY = if (config.isReverse) {
                rect.top + block.paddingTop + 0.0
            } else {
                rect.top + block.paddingTop + beWadeHeight
            }

            // y 좌표 조정
            if (vertUnit == 0.0) {
                // A zero unit centres bars in the block rect, not in the volume area.
                startY = block.rect.top + (block.rect.height() / 2.0)
            }

            // 바 시작 x 좌표
            val startX = (xp + ((barSpace - barWidth) / 2f)).toFloat()
            val startYf = startY.toFloat()

            val barRect = RectF(
                startX,
                startYf,
                (startX + barWidth).toFloat(),
                (startYf + ht).toFloat()
            )

            paint.color = barColor
            paint.style = Paint.Style.FILL

            // 바 모서리 라운딩 처리
            if (barCornerRadius.count() != 0) {
                canvas.drawPath(DChartUtil.getRoundedBarPath(barRect, barCornerRadius), paint)
            } else {
                canvas.drawRect(barRect, paint)
            }

            xp += barSpace
        }
    }

    /**
     * 그래프 RECT 계산
     */
    private fun getGraphAreaRect(ratio: Double): RectF {
        // 영역 사이즈
        val block = block ?: return RectF()
        val rect = RectF(block.rect)

        // A positive ratio takes the top share of the block; 0.8 of a 100-high block at top 0
        // gives bottom 80. A negative or zero ratio takes the bottom share; -0.3 gives top 70, and
        // 0 gives an empty rect at the bottom.
        if (ratio > 0) {
            // 양수
            rect.bottom = (rect.top + block.rect.height() * ratio).toFloat()
        } else {
            // 음수
            rect.top = (rect.top + block.rect.height() * (ratio + 1.0)).toFloat()
        }

        return rect
    }

    /**
     * 그래프 세로축 계산
     * @param maxValue 최대값
     * @param minValue 최소값
     * @param block 블록객체
     * @param rect GRAPH영역 객체
     */
    private fun getVertUnit(maxValue: Double, minValue: Double, block: DBlock, rect: RectF): Double {
        // 최대-최소값 차이
        var value = 0.0

        // Pixels per value unit. Example: height 200, paddings 10 and 10, range 90..100 gives 18.
        // It returns 0 when max is infinite (no valid values) or the range is flat; callers then
        // centre.
        if (maxValue.isInfinite() == false) {
            val gapValue = maxValue - minValue
            if (gapValue != 0.0) {
                // 세로축 계산
                value = ((rect.height() - block.paddingTop - block.paddingBottom) / gapValue)
            }
        }

        return value
    }
}
