// Stand-in for the TNK ad SDK core (an ad service, not served): which side of a row an item sits on.
package com.tnkfactory.ad.off

object TnkDirection {
    const val LEFT = 1
    const val RIGHT = 2
}
