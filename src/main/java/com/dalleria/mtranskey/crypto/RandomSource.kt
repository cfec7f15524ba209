/*
 * Holds one shared SecureRandom, created when the object is first used, and forwards every draw to
 * it, so all callers share one generator.
 */
package com.dalleria.mtranskey.crypto

import com.dalleria.mtranskey.util.IndexedSetting
import java.security.SecureRandom

object RandomSource {
    /**
     * The algorithm name comes from IndexedSetting; if no provider offers it, getInstance throws
     * and the object fails to initialize.
     */
    val random: SecureRandom = SecureRandom.getInstance(IndexedSetting.decode(""))

    fun nextLong(): Long = random.nextLong()
    fun nextBoolean(): Boolean = random.nextBoolean()
    /**
     * Returns a value from 0 to bound minus one; a bound of zero or less throws
     * IllegalArgumentException.
     */
    fun nextBounded(bound: Int): Int = random.nextInt(bound)
    fun nextInt(): Int = random.nextInt()
    fun nextBytes(bytes: ByteArray) = random.nextBytes(bytes)
}
