/*
 * Pairs a list title with the activity class the demo adapter opens.
 */
package com.dalleria.mtranskey.forsample

class MTDemoItem(var title: String, var clazz: Class<*>)
