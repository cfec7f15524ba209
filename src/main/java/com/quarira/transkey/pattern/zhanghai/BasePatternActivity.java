/*
 * Builds a pattern-entry screen in code as one vertical column: a text label, a 24x24 indicator
 * square, a TransKeyPatternView and a button labelled "Cancel". onCreate fills the protected
 * fields, so subclasses must not use them before it has run. resetPattern clears the grid and
 * returns the indicator to the DRAW state. showStatus paints the indicator red only for TOO_SHORT
 * and green for every other status.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarira.transkey.pattern.TransKeyPatternView;

/** The pattern screen: a title, a status indicator, the pattern grid and a cancel button. */
public class BasePatternActivity extends Activity {

    /**
     * Static, so one value is shared by every instance of the screen; it has to be set before
     * onCreate reads it for the root background.
     */
    public static int bgColor = Color.WHITE;

    protected Context context;
    protected TransKeyPatternView patternView;
    protected TextView label;
    protected View indicator;
    protected Button startButton;
    protected int minPatternSize = 4;
    protected String title = "";
    protected float textSize = 18;
    protected int textColor = Color.BLACK;
    protected float dotRadius;
    protected int animResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(bgColor);
        label = new TextView(this);
        // textSize is read only here, so changing the field after onCreate leaves the label's size
        // as it was.
        label.setTextSize(textSize);
        indicator = new View(this);
        patternView = new TransKeyPatternView(this);
        startButton = new Button(this);
        startButton.setText("Cancel");
        root.addView(label);
        root.addView(indicator, new LinearLayout.LayoutParams(24, 24));
        // A height of 0 with weight 1 gives the grid all the height that the label, indicator and
        // button leave free.
        root.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(startButton);
        setContentView(root);
    }

    protected void resetPattern() {
        patternView.clearPattern();
        showStatus(PatternStatus.DRAW);
    }

    protected void showStatus(PatternStatus status) {
        indicator.setBackgroundColor(status == PatternStatus.TOO_SHORT ? Color.RED : Color.GREEN);
    }
}
