/*
 * Exercises Policy matching with AuthenticatorInfo objects that carry only AAIDs, plus key IDs in
 * the second test. findMatches must return one row holding the authenticators of an accepted group
 * whose criteria all match, and null when a criterion of the only group matches nothing.
 * isDisallowed must require the entry's AAIDs to match as well as its key IDs.
 */
package com.alnolia.fido.uaf.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class PolicyTest {
    /**
     * Builds criteria that name only AAIDs, leaving every other field unset.
     */
    private static MatchCriteria aaids(String... aaids) {
        MatchCriteria mc = new MatchCriteria();
        mc.setAAIDs(aaids);
        return mc;
    }

    @Test
    public void aGroupGivesOneRowAndOnlyWhenAllItsCriteriaAreMet() throws Exception {
        AuthenticatorInfo a = new AuthenticatorInfo();
        a.setAAID("AAAA#0001");
        AuthenticatorInfo b = new AuthenticatorInfo();
        b.setAAID("BBBB#0001");
        AuthenticatorInfo[] both = {a, b};

        Policy one = new Policy();
        // One criterion listing both AAIDs matches both authenticators, so the result is the
        // single row {a, b}.
        one.addAcceptedPolicy(new ArrayList<>(Arrays.asList(aaids("AAAA#0001", "BBBB#0001"))));
        assertArrayEquals(new AuthenticatorInfo[][] {both}, one.findMatches(both, "Reg"));

        Policy unmet = new Policy();
        // Two criteria in one group, the second naming an AAID neither authenticator has: the
        // whole group fails, and the result is null rather than an empty array.
        unmet.addAcceptedPolicy(new ArrayList<>(Arrays.asList(aaids("AAAA#0001"), aaids("CCCC#0001"))));
        assertNull(unmet.findMatches(both, "Reg"));
    }

    @Test
    public void aDisallowedEntryNeedsItsAAIDsAsWellAsItsOtherFields() {
        MatchCriteria entry = aaids("AAAA#0001");
        entry.setKeyIDs(new String[] {"key1"});
        Policy p = new Policy();
        p.addDisallowedCriteria(entry);
        AuthenticatorInfo other = new AuthenticatorInfo();
        other.setAAID("BBBB#0001");
        other.setKeyID(new String[] {"key1"});
        // The key ID matches but the AAID does not, so the entry does not apply.
        assertFalse(p.isDisallowed(other));
        other.setAAID("AAAA#0001");
        assertTrue(p.isDisallowed(other));
    }
}
