package com.obvatro.heromts.chart.util

import android.graphics.drawable.Drawable

/**
 * 차트에서 공통으로 사용하는 Drawable들을 모아둔 클래스입니다.
 */
class DChartGlobalImage {
    /**
     * Every field here is static, so one assignment is seen by every chart in the process. Each
     * field stays null until something assigns it, so every reader has to handle null. Replacing a
     * field later changes the icon for all charts that read it afterwards, not just the chart that
     * made the change.
     */
    companion object {
        /** 블록 이동 핸들 아이콘 */
        var blockMovingHandleDrawable: Drawable? = null

        /** 블록 삭제버튼 아이콘 */
        var blockRemoveButtonDrawable: Drawable? = null

        /** 블록 크기조절 아이콘 */
        var blockResizingIconDrawable: Drawable? = null

        /** 재무 그리기 타입 버튼 아이콘 */
        var financeDrawTypeButtonDrawable: Drawable? = null

        /** 캐치 신호 아이콘 1 */
        var katchSignalDrawable1: Drawable? = null

        /** 캐치 신호 아이콘 2 */
        var katchSignalDrawable2: Drawable? = null

        /** 캐치 신호 아이콘 3 */
        var katchSignalDrawable3: Drawable? = null

        /** 캐치 신호 아이콘 4 */
        var katchSignalDrawable4: Drawable? = null

        /** 맨끝 이동버튼 아이콘 */
        var scrollEndButtonDrawable: Drawable? = null

        /** TouchableTitle 접기 아이콘 */
        var touchableTitleFoldDrawable: Drawable? = null

        /** TouchableTitle 숨기기 아이콘 */
        var touchableTitleHideDrawable: Drawable? = null

        /** TouchableTitle 삭제 아이콘 */
        var touchableTitleRemoveDrawable: Drawable? = null

        /** TouchableTitle 설정 아이콘 */
        var touchableTitleSettingDrawable: Drawable? = null

        /** TouchableTitle 보이기 아이콘 */
        var touchableTitleShowDrawable: Drawable? = null

        /** TouchableTitle 펼치기 아이콘 */
        var touchableTitleUnfoldDrawable: Drawable? = null

        /** 매매내역 버튼 아이콘 */
        var tradingHistoryButtonDrawable: Drawable? = null

        /** 매매내역 매수 Off 아이콘 */
        var tradingHistoryBuyOffDrawable: Drawable? = null

        /** 매매내역 매수 On 아이콘 */
        var tradingHistoryBuyOnDrawable: Drawable? = null

        /** 매매내역 매도 Off 아이콘 */
        var tradingHistorySellOffDrawable: Drawable? = null

        /** 매매내역 매도 On 아이콘 */
        var tradingHistorySellOnDrawable: Drawable? = null

        /** 확대 버튼 아이콘 */
        var zoomInButtonDrawable: Drawable? = null

        /** 축소 버튼 아이콘 */
        var zoomOutButtonDrawable: Drawable? = null
    }
}
