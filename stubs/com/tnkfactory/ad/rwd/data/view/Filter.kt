// Stand-in for the TNK ad SDK core (an ad service, not served): the offer list's filters and categories.
package com.tnkfactory.ad.rwd.data.view

class Filter(val names: List<String>)

class CategorySet(val names: List<String>)
