/*
 * Shows the error's message in a dialog through the list host's navigator.
 */
package com.tnkfactory.ad.basic

import com.tnkfactory.ad.TnkError

/**
 * 에러 다이얼로그 표시
 */
class ShowErrorDialog(private val list : TnkEmbedNewList, private val error : TnkError) {
    fun show() {
        list.host.navi.showDialog(list.mContext, error.message) {
        }
    }
}
