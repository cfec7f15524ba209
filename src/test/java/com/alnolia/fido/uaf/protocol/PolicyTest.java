package com.alnolia.fido.uaf.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class PolicyTest {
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
        one.addAcceptedPolicy(new ArrayList<>(Arrays.asList(aaids("AAAA#0001", "BBBB#0001"))));
        assertArrayEquals(new AuthenticatorInfo[][] {both}, one.findMatches(both, "Reg"));

        Policy unmet = new Policy();
        unmet.addAcceptedPolicy(new ArrayList<>(Arrays.asList(aaids("AAAA#0001"), aaids("CCCC#0001"))));
        assertNull(unmet.findMatches(both, "Reg"));
    }
}
