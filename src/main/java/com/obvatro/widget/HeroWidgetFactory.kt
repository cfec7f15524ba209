/*
 * Supplies the rows of a home-screen collection widget from stored preferences. The host calls
 * onDataSetChanged first: it reads the theme flag, the favorite list and the row string, builds
 * ListItemFavorite entries and inserts memo entries at their positions in the favorite list.
 * getCount and getViewAt then read that list, so they reflect only the last reload. getViewAt
 * draws either a memo row (stock code "BLANK") or a quote row whose colors depend on the theme and
 * on the sign of the total volume field, and every row carries a fill-in intent with its stock
 * code and index.
 */
package com.obvatro.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.P
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.manager.DFormatManager
import com.obvatro.manager.DLog
import org.json.JSONArray

class HeroWidgetFactory(context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    private val mContext = context
    /**
     * Cleared and rebuilt on every onDataSetChanged; getViewAt and getItemIntent index into it by
     * position.
     */
    private val mListFavoriteData: ArrayList<ListItemFavorite> = ArrayList()
    private val m_nTextFormatter: IntArray = IntArray(5)
    private val mFluct: Array<String> = arrayOf(
        "arrow_blue",
        "arrow_blue",
        "",
        "arrow_red",
        "arrow_red"
    )
    /**
     * Light theme until the first reload recomputes it from the "KEY_THEME_COLOR" preference.
     */
    private var isThemeWhite: Boolean = true

    /**
     * The returned intent only carries extras and is merged into the widget's click template by
     * the host; rowIndex must be a valid index into mListFavoriteData.
     */
    private fun getItemIntent(context: Context, rowIndex: Int): Intent {
        val bundle = Bundle()
        bundle.putString("extra_stock_code", mListFavoriteData[rowIndex].stockCode)
        bundle.putInt("extra_row_index", rowIndex)

        val fillIntent = Intent()
        fillIntent.putExtras(bundle)
        return fillIntent
    }

    override fun getCount(): Int {
        return mListFavoriteData.size
    }
    /**
     * A position outside the current list returns the inflated layout with no data bound.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val views: RemoteViews = RemoteViews(mContext.packageName, R.layout.hero_app_widget_list_item)
        if(mListFavoriteData.isNotEmpty() && position < mListFavoriteData.size) {
            val objFavoriteItem = mListFavoriteData[position]
            // Pipe-separated triple of colors, with the dark set as default and the light set as
            // override; the whole string goes to numberFormatter and the first part is the
            // fallback change-rate color.
            var themeColor = "#fafafa|#ff3482|#4890fb"
            if(isThemeWhite) {
                themeColor = "#333333|#e22d72|#1c4fde"
            }
            val themeColors = themeColor.split("|").toTypedArray()
            var stockCode: String? = objFavoriteItem.stockCode
            val last: String? = objFavoriteItem.last
            val changeSign: String? = objFavoriteItem.changeSign
            val changeRate: String? = objFavoriteItem.changeRate
            val totalVolume: String? = objFavoriteItem.totalVolume
            val change: String? = objFavoriteItem.change
            val f: Double
            // Shared by the formatter calls below; after them a nonzero value becomes the
            // change-rate color, while 0 falls back to themeColors[0].
            val changeColor: P<Int> = P(0)

            if (stockCode == null) {
                stockCode = ""
            }
            val memoContent: String = last ?: ""
            val captionChange: String = changeSign ?: ""
            val captionChangeRate: String = changeRate ?: ""
            val captionTotalVolume: String = totalVolume ?: ""
            var mainChangeCaption = ""
            var subChangeCaption = ""

            views.setOnClickFillInIntent(R.id.item_favorite_linear, getItemIntent(mContext, position))

            // Hidden by default; only the "BLANK" branch shows it and hides the quote container
            // instead.
            views.setViewVisibility(R.id.item_memo_linear, View.GONE)
            if(stockCode == "BLANK") {
                views.setViewVisibility(R.id.item_favorite_linear, View.GONE)
                views.setViewVisibility(R.id.item_memo_linear, View.VISIBLE)
                // For memo rows the text is the second stored field, which ListItemFavorite puts
                // in last.
                views.setTextViewText(R.id.item_memo_tv, memoContent)
                if (isThemeWhite) {
                    views.setInt(R.id.item_memo_tv, "setTextColor", Util.convertRGBAStringToARGBInt("#333333"))
                    views.setInt(R.id.item_memo_linear, "setBackgroundColor", Util.convertRGBAStringToARGBInt("#fafafa"))
                } else {
                    views.setInt(R.id.item_memo_tv, "setTextColor", Util.convertRGBAStringToARGBInt("#fafafa"))
                    views.setInt(R.id.item_memo_linear, "setBackgroundColor", Util.convertRGBAStringToARGBInt("#292929"))
                }
                return views
            }

            // The fraction is kept aside and re-appended after formatting, since the pattern
            // "#,###,##0" has no decimal places; for "12.5" the suffix "5" becomes ".5" after the
            // formatted text.
            if (captionChange.contains(".")) { // 소수점에 대한 고려
                mainChangeCaption = captionChange.split(".")[1]
            }
            views.setViewVisibility(R.id.item_favorite_linear, View.VISIBLE)

            views.setTextViewText(R.id.item_favorite_last_tv, memoContent)
            var changeText = DFormatManager.numberFormatter(captionChange, "#,###,##0", "", themeColor, "|", captionChange, changeColor)
            if(!mainChangeCaption.isBlank()) {
                changeText = "$changeText.$mainChangeCaption"
            }

            views.setTextViewText(R.id.item_favorite_change_tv, changeText)

            // Same fraction handling as the change value, applied to the rate.
            if(captionChangeRate.contains(".")) {
                subChangeCaption = captionChangeRate.split(".")[1]
            }

            var changeRateText = DFormatManager.numberFormatter(captionChangeRate, "#,###,##0", "", themeColor, "+|-", captionChangeRate, changeColor)
            if(!subChangeCaption.isBlank()) {
                changeRateText = "$changeRateText.$subChangeCaption"
            }

            views.setTextViewText(R.id.item_favorite_change_rate_tv, changeRateText )

            if (isThemeWhite) {
                views.setTextColor(R.id.item_favorite_last_tv, Util.convertRGBAStringToARGBInt("#333333"))
            } else {
                views.setTextColor(R.id.item_favorite_last_tv, Util.convertRGBAStringToARGBInt("#fafafa"))
            }

            // This holds whatever the latest formatter call left, which here is the change-rate
            // call.
            if (changeColor.v != 0) {
                views.setTextColor(R.id.item_favorite_change_rate_tv, changeColor.v)
            } else {
                views.setTextColor(R.id.item_favorite_change_rate_tv, Util.convertRGBAStringToARGBInt(themeColors[0]))
            }

            if (isThemeWhite) {
                views.setTextColor(R.id.item_favorite_change_tv, Util.convertRGBAStringToARGBInt("#333333"))
            } else {
                views.setTextColor(R.id.item_favorite_change_tv, Util.convertRGBAStringToARGBInt("#ffffff"))
            }

            // Empty or non-numeric volume text parses as 0.0 and selects the neutral branch below.
            f = captionTotalVolume.toDoubleOrNull() ?: 0.0

            // Formatted as a percentage; changeColor is passed again but is not read after this
            // call.
            views.setTextViewText(R.id.item_favorite_total_volume_tv, DFormatManager.numberFormatter(captionTotalVolume, "##0.00%", "", themeColor, "+|-", "", changeColor))

            // White text sits on the up or down badge; the zero case below switches back to dark
            // text, in the light theme only.
            views.setTextColor(R.id.item_favorite_total_volume_tv, Util.convertRGBAStringToARGBInt("#ffffff"))
            if (f > 0.0) {
                if (isThemeWhite) {
                    views.setInt(R.id.item_favorite_total_volume_tv, "setBackgroundResource", R.drawable.widget_bg_white_upper_round)
                } else {
                    views.setInt(R.id.item_favorite_total_volume_tv, "setBackgroundResource", R.drawable.widget_bg_black_upper_round)
                }
            } else if (f < 0.0) {
                if (isThemeWhite) {
                    views.setInt(R.id.item_favorite_total_volume_tv, "setBackgroundResource", R.drawable.widget_bg_white_downer_round)
                } else {
                    views.setInt(R.id.item_favorite_total_volume_tv, "setBackgroundResource", R.drawable.widget_bg_black_downer_round)
                }
            } else {
                // No badge when the value is exactly zero or unparsable.
                views.setInt(R.id.item_favorite_total_volume_tv, "setBackgroundResource", R.color.clear)
                if (isThemeWhite) {
                    views.setTextColor(R.id.item_favorite_total_volume_tv, Util.convertRGBAStringToARGBInt("#333333"))
                }
            }
        }
        return views
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(mContext.packageName, R.layout.hero_app_widget_list_item_loading)
    }

    /**
     * Every row reports id 0, which matches hasStableIds returning false.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Memo and quote rows share one layout and differ only in visibility, so one view type is
     * enough.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun onCreate() {
        m_nTextFormatter[0] = 0
        m_nTextFormatter[4] = 0x940
        m_nTextFormatter[2] = 0x944
        m_nTextFormatter[1] = 0x944
        m_nTextFormatter[3] = 0xd44
    }

    override fun onDataSetChanged() {
        mListFavoriteData.clear()

        // A missing preference counts as "black", so the light theme is chosen only when some
        // other value is stored.
        isThemeWhite = (DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_THEME_COLOR") ?: "black") != "black"

        var _favoriteInfoList: ArrayList<HeroAppWidget.FAVORITE_DATA> = ArrayList()

        // Colon-separated rows, each a semicolon-separated seven-field record read by
        // ListItemFavorite.
        var strFavoriteData = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "favorite_row_data") ?: ""
        val favoriteList = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_FAVORITE_LIST") ?: ""

        // A blank favorite list loads no rows at all, even if row data is stored.
        if(!favoriteList.isBlank()) {
            val favoriteJSon = JSONArray(favoriteList)

            for(i in 0 until favoriteJSon.length()) {
                val _favoriteData = HeroAppWidget.FAVORITE_DATA()
                // Each entry is "code|trid" or "code|trid|type"; an entry with fewer than two
                // fields throws IndexOutOfBoundsException here.
                val favoriteFields = ArrayList<String>(favoriteJSon.get(i).toString().split("|"))
                _favoriteData.stockCode = favoriteFields[0].toString()
                _favoriteData.trid = favoriteFields[1].toString()
                if (favoriteFields.size == 3){

                    _favoriteData.tridType = favoriteFields[2].toString()

                }
                // A missing third field or any type other than "R" or "D" turns the entry into a
                // memo.
                if (_favoriteData.tridType == null || (_favoriteData.tridType != "R" && _favoriteData.tridType != "D")) {
                    _favoriteData.tridType = null
                    _favoriteData.isMemo = true
                }
                _favoriteInfoList.add(_favoriteData)
            }

            // Empty segments, such as those left by a trailing colon, are skipped.
            val favoriteRows = strFavoriteData.split(":").toTypedArray()
            for(itm in favoriteRows) {
                if(!TextUtils.isEmpty(itm)) {
                    val favoriteItem = ListItemFavorite(itm, ";")
                    mListFavoriteData.add(favoriteItem)
                }
            }
            // Memos are inserted at their own index in the favorite list, so they land where they
            // sit among the quote rows. Ascending order matters: each insert shifts later rows
            // right, which keeps later memo indexes aligned.
            for (i in 0 until _favoriteInfoList.size) {

                if (_favoriteInfoList[i].isMemo) {
                    try {
                        // "code;trid;;;;;" splits into seven fields, so ListItemFavorite accepts
                        // it; for "BLANK;note;;;;;" stockCode is "BLANK", last is "note" and the
                        // quote fields are empty.
                        val favoriteMemo = ListItemFavorite("${_favoriteInfoList[i].stockCode};" +
                                "${_favoriteInfoList[i].trid}" + ";;;;;", ";")
                        mListFavoriteData.add(i, favoriteMemo)
                    } catch (e: IndexOutOfBoundsException) {
                        // An index past the current list size throws; the memo is dropped and only
                        // logged.
                        DLog.w(this, e.stackTraceToString())
                    }
                }
            }
        }
    }

    override fun onDestroy() {
    }

}
