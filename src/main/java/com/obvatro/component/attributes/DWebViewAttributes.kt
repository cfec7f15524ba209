package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import org.json.JSONObject

class DWebViewAttributes : DBaseAttributes {

    /** URL 주소  Getter */
    var url = ""

    /** URL 주소  Data */
    var urlD : String? = null

    /** 줌 Getter */
    var useZoom = true

    /** 줌 Data */
    var useZoomD : String? = null

    /** 새 창에서 띄우기  Getter */
    var useNewBrowser = false

    /** 새 창에서 띄우기 Data */
    var useNewBrowserD : String? = null

    /** 다크모드 Getter */
    var useDarkMode = true

    /** 다크모드 Data */
    var useDarkModeD : String? = null

    /** 화면크기에 맞춰 보여주기  Getter */
    var pageSizeToFit = false

    /** 화면크기에 맞춰 보여주기  Data */
    var pageSizeToFitD : String? = null

    /** 가로형 회전  Getter */
    var landscape = false

    /** 가로형 회전  Data */
    var landscapeD : String? = null

    /** 인디케이터 노출 여부 Getter */
    var indicator = true

    /** 인디케이터 노출 여부 Data */
    var showIndicatorD : String? = null

    /** 캐시 사용 여부 Getter */
    var noCache = false

    /** 캐시 사용 여부 Data */
    var noCacheD : String? = null

    /** 지연 오픈 여부  Getter */
    var delayVisible = false

    /** 지연 오픈 여부 Data */
    var delayVisibleD : String? = null

    /** 하드웨어가속 소프트뷰 처리 Getter */
    var useSoftwareLayer = false

    /** 하드웨어가속 소프트뷰 처리 Data */
    var useSoftwareLayerD : String? = null

    /** CustomTabs Getter */
    var useCustomTab = false

    /** CustomTabs Data */
    var useCustomTabD : String? = null

    constructor() : super()
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /**
     * Only the resolved values are copied. The raw "D" strings stay on the source object.
     */
    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest !is DWebViewAttributes) return

        _dest.url = this.url
        _dest.useZoom = this.useZoom
        _dest.useNewBrowser = this.useNewBrowser
        _dest.useDarkMode = this.useDarkMode
        _dest.pageSizeToFit = this.pageSizeToFit
        _dest.landscape = this.landscape
        _dest.indicator = this.indicator
        _dest.noCache = this.noCache
        _dest.delayVisible = this.delayVisible
        _dest.useSoftwareLayer = this.useSoftwareLayer
        _dest.useCustomTab = this.useCustomTab
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            // A JSON null becomes the text "null", and booleans arrive as "true" or "false".
            val value = _attributes[key].toString()
            // Keys not listed here are ignored by this class. The "D" strings are only stored here
            // and are not converted into the values above.
            when (key) {
                "delayVisible" -> this.delayVisibleD = value
                "useCustomTab" -> this.useCustomTabD = value
                "useDarkMode" -> this.useDarkModeD = value
                "useSoftwareLayer" -> this.useSoftwareLayerD = value
                "indicator" -> this.showIndicatorD = value
                "useNewBrowser" -> this.useNewBrowserD = value
                "useZoom" -> this.useZoomD = value
                "url" -> this.urlD = value
                "pageSizeToFit"-> this.pageSizeToFitD = value
                "landscape" -> this.landscapeD = value
                "noCache" -> this.noCacheD = value
            }
        }
    }

}
