/*
 * Fills the dialog's recommended-keyword list with four fixed keywords laid out in a two-column
 * grid, each wrapped in the dialog's FavoriteKeywordHolder.
 */
package com.tnkfactory.ad.basic

import androidx.recyclerview.widget.GridLayoutManager
import com.tnkfactory.ad.off.data.CpsFavoriteKeywardVo
import com.xwray.groupie.GroupieAdapter

/**
 * 추천 키워드 설정
 */
class RecommendKeywordSetup(private val dialog: TnkCpsSearchWithFilterDialog) {

    fun setup() {
        // Does nothing when the dialog has no recommended-keyword RecyclerView.
        dialog.comTnkOffRvSearchRecommendKeyword?.also { rv ->
            rv.layoutManager = GridLayoutManager(dialog.context, 2)
            // Two columns, so the four keywords form two rows.
            rv.adapter = GroupieAdapter().apply {
                // map is used only to add each holder to the adapter.
                arrayOf(
                    CpsFavoriteKeywardVo(1, "1등", 0),
                    CpsFavoriteKeywardVo(2, "2등", 1),
                    CpsFavoriteKeywardVo(3, "3등", 2),
                    CpsFavoriteKeywardVo(4, "4등", 3)
                ).map { keywordVo ->
                    this.add(dialog.FavoriteKeywordHolder(keywordVo))
                }
            }
        }
    }

}
