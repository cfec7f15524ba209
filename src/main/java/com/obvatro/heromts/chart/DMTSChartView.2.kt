package com.obvatro.heromts.chart

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.calculator.DCalc

/**
 * Lint wants a constructor that takes (Context, AttributeSet) so a view can be built from XML
 * layout. This class has only the constructor below, with extra arguments, so it can't be inflated
 * from XML. It has to be created in code, and this annotation silences that warning.
 */
@SuppressLint("ViewConstructor")
class DMTSChartView : RelativeLayout {

    /**
     * The view's context may be null and is passed only to RelativeLayout. The separate appContext
     * goes only to SFUtil, and groupId is kept as chartGroupId.
     */
    constructor(context: Context?, appContext: Context, groupId: Int) : super(context) {
        // SFUtil gets appContext, not the context handed to the view.
        this.sfUtil = SFUtil(appContext);
        // This is assigned together with sfUtil before loadConfigData, so both are already in
        // place when that call runs. Moving either line below it would change that.
        this.chartGroupId = groupId;
        // A Kotlin secondary constructor body runs after all property initializers in the class
        // body. So every default below, such as defaultFontSize = 14f and the colors from
        // Color.parseColor, is already assigned when this call runs. Any value set here is not
        // overwritten by those defaults afterwards.
        loadConfigData();
    }

    /**
     * 27. 시세 Map
     */
    var codePriceMap: HashMap<String, CodePriceData> = HashMap();

    /**
     * 28. 가공/지표 정보 Map
     */
    var codeCalcMap: HashMap<String, DCalc> = HashMap();

    /**
     * 29. 조회 요청 데이터 Map
     */
    var requestedDataMap: HashMap<String, Long> = HashMap();

    /**
     * 30. 조회 결과 데이터 Map
     */
    var receivedDataMap: HashMap<String, Long> = HashMap();

    /**
     * 31. rowData 갱신 필요여부 정보
     */
    var needsUpdateRowData: Boolean = false

    /**
     * 32. 기본 폰트 크기
     */
    var defaultFontSize: Float = 14f;

    /**
     * 33. 블럭 제목 폰트 크기
     */
    var blockTitleFontSize: Float = 14f;

    /**
     * 34. x축 높이
     */
    var xAxisHeight: Float = 0f;

    /**
     * 35. 좌측 y축 넓이
     */
    var leftYAxisWidth: Float = 0f;

    /**
     * 36. 우측 y축 넓이
     */
    var rightYAxisWidth: Float = 0f;

    /**
     * 37. 상하한가 막대의 넓이
     */
    var upperLowerLimitBarWidth: Float = 20f;

    /**
     * 38. 툴팁 뷰 넓이
     */
    var tooltipViewWidth: Float = 100f;

    /**
     * 39. 툴팁 폰트 크기
     */
    var tooltipFontSize: Float = 12f;

    /**
     * 40. 크로스포인트 사이즈
     */
    var crossPointSize: Float = 2f;

    /**
     * 42. 크로스포인트 내부 사이즈
     */
    var crossInnerPointSize: Float = 1f;

    /**
     * 43. 전체 뷰의 배경 색상
     */
    var viewBackgroundColor: Int = Color.parseColor("#000000");

    /**
     * 44. 블럭 영역의 배경 색상
     */
    var blockBackgroundColor: Int = Color.parseColor("#111111");

    /**
     * 45. 블럭 사이의 간격에 표시되는 선의 색상
     */
    var blockDividerColor: Int = Color.parseColor("#0080ff");

    /**
     * 46. 크로스 라인 색상
     */
    var crossLineColor: Int = Color.parseColor("#ff0000");

    /**
     * 47. 크로스 포인트 색상 (외곽)
     */
    var crossPointColor: Int = Color.parseColor("#ffffff");

    /**
     * 48. 크로스 포인트 색상 (내부)
     */
    var crossInnerPointColor: Int = Color.parseColor("#111111");

    /**
     * 49. 스크롤바 높이
     */
    var scrollBarHeight: Float = 20f;

    /**
     * 50. 스크롤바 코너 반경
     */
    var scrollBarCornerRadius: Float = 5f;

    /**
     * 51. 스크롤바 색상
     */
    var scrollBarColor: Int = Color.parseColor("#ffffff");

    /**
     * 52. 종목비교 크로스라인 색상
     */
    var compareCrossLineColor: Int = Color.parseColor("#ffffff");

    /**
     * 53. 종목비교 크로스 포인트 내부 색상
     */
    var compareCrossPointColors: ArrayList<Int> = ArrayList();

    /**
     * 54. 종목비교 크로스 포인트 사이즈
     */
    var compareCrossPointSizes: ArrayList<Double> = ArrayList();

    /**
     * 55. 종목비교 크로스 포인트 외곽 테두리 색상
     */
    var compareCrossPointBorderColors: ArrayList<Int> = ArrayList();

    /**
     * 56. 종목비교 크로스 포인트 외곽 테두리 두께
     */
    var compareCrossPointBorderWidths: ArrayList<Double> = ArrayList();

    /**
     * 57. 데이터카운트박스 높이
     */
    var drawDataCountBoxHeight: Float = 0f;

    /**
     * 58. 데이터카운트박스 상단 여백
     */
    var drawDataCountBoxTopMargin: Float = 0f;

    /**
     * 59. 블럭 이동 핸들 상하 패딩
     */
    var blockMovingHandlePadding: Float = 0f;

    /**
     * 60. 블럭 이동 핸들 Left
     */
    var blockMovingHandleLeft: Float = 0f;

    /**
     * 61. 블럭 이동 핸들 Top
     */
    var blockMovingHandleTop: Float = 0f;

    /**
     * 62. 블럭 이동 핸들 넓이
     */
    var blockMovingHandleWidth: Float = 0f;

    /**
     * 63. 블럭 이동 핸들 높이
     */
    var blockMovingHandleHeight: Float = 0f;

    /**
     * 64. 확대/축소 버튼 패딩
     */
    var zoomButtonPadding: Float = 0f;

    /**
     * 65. 확대/축소 버튼 Left
     */
    var zoomButtonLeft: Float = 0f;

    /**
     * 66. 확대/축소 버튼 넓이
     */
    var zoomButtonWidth: Float = 0f;

    /**
     * 67. 확대/축소 버튼 높이
     */
    var zoomButtonHeight: Float = 0f;

    /**
     * 68. 확대 버튼 Top
     */
    var zoomInButtonTopMargin: Float = 0f;

    /**
     * 69. 축소 버튼 Bottom
     */
    var zoomOutButtonBottomMargin: Float = 0f;

    /**
     * 70. 블럭 삭제 버튼 패딩
     */
    var blockRemoveButtonPadding: Float = 0f;

    /**
     * 71. 블럭 삭제 버튼 Left
     */
    var blockRemoveButtonLeft: Float = 0f;

    /**
     * 72. 블럭 삭제 버튼 Top
     */
    var blockRemoveButtonTop: Float = 0f;

    /**
     * 73. 블럭 삭제 버튼 넓이
     */
    var blockRemoveButtonWidth: Float = 0f;

    /**
     * 74. 블럭 삭제 버튼 높이
     */
    var blockRemoveButtonHeight: Float = 0f;

    /**
     * 75. 금융지표 그리기타입 버튼 패딩
     */
    var financeDrawTypeButtonPadding: Float = 0f;

    /**
     * 76. 금융지표 그리기타입 버튼 Left
     */
    var financeDrawTypeButtonLeft: Float = 0f;

    /**
     * 77. 금융지표 그리기타입 버튼 Top
     */
    var financeDrawTypeButtonTop: Float = 0f;

    /**
     * 78. 금융지표 그리기타입 버튼 넓이
     */
    var financeDrawTypeButtonWidth: Float = 0f;

    /**
     * 79. 금융지표 그리기타입 버튼 높이
     */
    var financeDrawTypeButtonHeight: Float = 0f;

    /**
     * 80. 스크롤 끝버튼 패딩
     */
    var scrollEndButtonPadding: Float = 0f;

    /**
     * 81. 스크롤 끝버튼 Right
     */
    var scrollEndButtonRight: Float = 0f;

    /**
     * 82. 스크롤 끝버튼 넓이
     */
    var scrollEndButtonWidth: Float = 0f;

    /**
     * 83. 스크롤 끝버튼 높이
     */
    var scrollEndButtonHeight: Float = 0f;

    /**
     * 84. 스크롤 끝버튼 Bottom
     */
    var scrollEndButtonBottomMargin: Float = 0f;

    /**
     * 85. 조작 가능한 제목 가로 여백
     */
    var touchableTitleLineSpace: Float = 20f;
}
