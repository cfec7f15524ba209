/*
 * Reports whether the oldest entry of a web view's back-forward history is about:blank.
 */
package com.obvatro.component

import android.webkit.WebBackForwardList

class ContainsBlankPageCheck(private val backForwardList: WebBackForwardList) {

    operator fun invoke() = backForwardList.getItemAtIndex(0).url == "about:blank"
}
