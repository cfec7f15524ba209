/*
 * Shows a pattern-drawing screen and returns the drawn pattern to the calling activity as a digit
 * string. PatternView reports drawing events through the listener methods. A pattern of five or
 * more cells is encoded and sent back with RESULT_OK under PATTERN_VALUE. A shorter one is marked
 * wrong and cleared after a delay by a runnable posted on the view, and the close button finishes
 * without setting a result.
 */
package com.ellazo.kezc.sign.pattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.kezc.sign.common.util.UIConvertor;

import java.util.List;

public class Pattern extends Activity implements PatternView.OnPatternListener {

    /**
     * A pattern must have more than this many cells, so a 4-cell pattern is rejected and a 5-cell
     * one is accepted.
     */
    private static final int MIN_DOT_COUNT = 4;
    /**
     * Milliseconds a rejected pattern stays visible before clearPatternRunnable wipes it.
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;

    protected TextView mTitleText;
    protected TextView mMessageText;
    protected PatternView mPatternView;
    protected ImageView mClose;

    public static final int REQUEST_CODE = 2398912;
    public static final String PATTERN_VALUE = "PATTERN_VALUE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(UIConvertor.getLayoutResourceID(this, "kica_pattern_activity"));

        mTitleText = findViewById(UIConvertor.getResourceID(this, "pl_title_text"));
        mMessageText = findViewById(UIConvertor.getResourceID(this, "pl_message_text"));
        mPatternView = findViewById(UIConvertor.getResourceID(this, "pl_pattern"));
        mClose = findViewById(UIConvertor.getResourceID(this, "iv_close"));

        mTitleText.setText(UIConvertor.getStringResourceID(this, "pl_title"));

        mMessageText.setText(UIConvertor.getStringResourceID(this, "pl_draw_pattern_to_unlock"));

        // Subclasses can change the value passed here by overriding isStealthModeEnabled.
        mPatternView.setInStealthMode(isStealthModeEnabled());
        mPatternView.setOnPatternListener(this);

        ViewAccessibilityCompat.announceForAccessibility(
                mMessageText, mMessageText.getText());

        // Finishing without setResult leaves the standard RESULT_CANCELED for the caller.
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onPatternStart() {
        // Drops any pending clear so that a fresh drawing started within the 2-second window is
        // not wiped.
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {

        int numCells = pattern.size();
        if (numCells <= MIN_DOT_COUNT) {
            mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            postClearPatternRunnable();
            Toast.makeText(getApplicationContext(), "5개 이상의 패턴을 연결해 주세요", Toast.LENGTH_SHORT).show();
        } else {

            // Each cell adds its column digits and then its row digits, so cells at column 0 row 1
            // and column 2 row 0 give "0120".
            StringBuilder pattern_total = new StringBuilder();

            for (PatternView.Cell c : pattern) {
                String pattern_sub = String.valueOf(c.getColumn()) + String.valueOf(c.getRow());
                pattern_total.append(pattern_sub);
            }

            onConfirmed(pattern_total.toString());
        }


    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    /**
     * Returns the code under PATTERN_VALUE, the same key CertReg reads for request code 3.
     */
    public void onConfirmed(String patternCode) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra(PATTERN_VALUE, patternCode);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private final Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            mPatternView.clearPattern();
        }
    };

    public void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    /**
     * Removing first keeps only one clear pending and restarts the delay from now.
     */
    public void postClearPatternRunnable() {
        removeClearPatternRunnable()
        ;
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

    public boolean isStealthModeEnabled() {
        return false;
    }


}
