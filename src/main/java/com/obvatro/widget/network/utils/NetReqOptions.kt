/*
 * Carries per-request settings for a network call: encryption, whether to show an indicator and
 * its message, cancelability, a screen ID, a tag and a timeout, with screenId and timeOut
 * defaulting to -1.
 */
package com.obvatro.widget.network.utils

class NetReqOptions {
        var encrypt    = false  // 암호화 필요 여부
        var indicator  = false  // Indicator 표시 여부
        var indicatorMsg = ""
        var cancelable = true    // 취소 가능 여부
        var screenId   = -1      // Screen ID
        var tagId      = ""      // 구분 tag ID
        var timeOut    = -1      // TimeOut 지정

        /**
         * Reassigns the same defaults as the field initializers, so encrypt and indicator stay
         * false.
         */
        constructor() : super(){
            this.cancelable = true
            this.indicatorMsg = ""
            this.screenId = -1
            this.tagId = ""
            this.timeOut = -1
        }

        /**
         * Sets every field at once; note that cancelable comes after screenId in the argument
         * order.
         */
        constructor(encrypt:Boolean, indicator:Boolean, indicatorMsg:String, screenId:Int, cancelable:Boolean, tagId:String, timeOut: Int){
            this.encrypt = encrypt
            this.indicator = indicator
            this.cancelable = cancelable
            this.indicatorMsg = indicatorMsg
            this.screenId = screenId
            this.tagId = tagId
            this.timeOut = timeOut
        }
    }
