/*
 * Checks the string calculationD returns: operator precedence, rounding mode and places, optional
 * thousands separators, and an empty string for input it cannot evaluate.
 */
package com.obvatro.manager

import org.junit.Assert.assertEquals
import org.junit.Test

class DCalculateManagerTest {
    @Test
    fun evaluates_with_precedence_rounding_and_separators() {
        // 1234567 + 0.5 × 1 = 1234567.5, shown with two decimals and separators.
        assertEquals("1,234,567.50", DCalculateManager.calculationD("1234567 + 0.5 * (2 - 1)", "4", "round", 2, 2, true))
        // 10 / 3 = 3.333…, and ceil to two places gives 3.34.
        assertEquals("3.34", DCalculateManager.calculationD("10 / 3", "4", "ceil", 2, 2, false))
        assertEquals("-2", DCalculateManager.calculationD("-(1 + 1)", "0", "floor", 0, 0, false))
    }

    @Test
    fun malformed_expressions_and_division_by_zero_give_empty() {
        assertEquals("", DCalculateManager.calculationD("1 +", "2", "round", 2, 2, false))
        assertEquals("", DCalculateManager.calculationD("1 / 0", "2", "round", 2, 2, false))
        assertEquals("", DCalculateManager.calculationD("2 ) 3", "2", "round", 2, 2, false))
    }
}
