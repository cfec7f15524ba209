/*
 * Drives LockPatternActivity without touch input: dots are added through addDot, and each drawing
 * ends with confirm. A create intent needs the same pattern drawn twice before it finishes with
 * RESULT_OK, and a mismatched second drawing leaves it open to start over. A compare intent
 * finishes with RESULT_OK on the stored pattern. After MAX_RETRIES wrong drawings it finishes with
 * RESULT_FAILED.
 */
package com.alnolia.dorvelix.authenticator.pattern.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local user verification by pattern: create it (drawn twice), then compare; misses are counted. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {

    private static LockPatternActivity start(String action) {
        // The action chooses between creating and comparing a pattern.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), LockPatternActivity.class);
        return Robolectric.buildActivity(LockPatternActivity.class, intent).create().get();
    }

    /**
     * Each call is one complete drawing: the given dots in order, then confirm().
     */
    private static void draw(LockPatternActivity a, int... dots) {
        for (int d : dots) a.addDot(d);
        a.confirm();
    }

    @Test
    public void createThenCompare() {
        LockPatternActivity create = start(LockPatternActivity.ACTION_CREATE_PATTERN);
        draw(create, 1, 2, 3, 6, 9);
        // After the first drawing, the activity stays open for the confirming drawing.
        assertFalse(create.isFinishing());
        draw(create, 1, 2, 3, 6, 9);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // A compare started afterwards checks against the pattern the create stored.
        LockPatternActivity compare = start(LockPatternActivity.ACTION_COMPARE_PATTERN);
        draw(compare, 1, 2, 3, 6, 9);
        assertEquals(Activity.RESULT_OK, shadowOf(compare).getResultCode());
    }

    @Test
    public void wrongPatternsAreCountedThenFail() {
        LockPatternActivity create = start(LockPatternActivity.ACTION_CREATE_PATTERN);
        draw(create, 7, 8, 9, 6);
        // The second drawing differs from the first only in its last dot, 5 instead of 6.
        draw(create, 7, 8, 9, 5);
        assertFalse("a second drawing that differs starts over", create.isFinishing());

        // A new pair of matching drawings then stores this pattern for the compare below.
        draw(create, 1, 5, 9, 8);
        draw(create, 1, 5, 9, 8);
        LockPatternActivity compare = start(LockPatternActivity.ACTION_COMPARE_PATTERN);
        // The loop makes MAX_RETRIES minus one wrong drawings, none of which finishes the
        // activity, and the next wrong one reaches the limit. With a limit of 3, for instance, i
        // runs 1 and 2, and the third drawing fails.
        for (int i = 1; i < LockPatternActivity.MAX_RETRIES; i++) {
            draw(compare, 1, 5, 9, 7);
            assertFalse(compare.isFinishing());
        }
        draw(compare, 1, 5, 9, 7);
        assertTrue(compare.isFinishing());
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(compare).getResultCode());
    }
}
