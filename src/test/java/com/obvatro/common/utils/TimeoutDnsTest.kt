/*
 * Checks that TimeoutDns reports a name under the reserved .invalid domain as an
 * UnknownHostException.
 */
package com.obvatro.common.utils

import java.net.UnknownHostException
import org.junit.Assert.assertThrows
import org.junit.Test

class TimeoutDnsTest {

    @Test
    fun a_name_that_does_not_resolve_fails_as_an_unknown_host() {
        assertThrows(UnknownHostException::class.java) { TimeoutDns().lookup("no-such-host.invalid") }
    }
}
