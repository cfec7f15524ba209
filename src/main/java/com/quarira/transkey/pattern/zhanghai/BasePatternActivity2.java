/*
 * Builds the second pattern screen in code as a vertical column: a title TextView, a 24x24 view
 * used as a status mark, a TransKeyPatternView2 and a "Cancel" button. The protected fields are
 * null until onCreate fills them. resetPatternDisplay clears the grid and returns the mark to
 * DRAW, and showMessage colours the mark red for TOO_SHORT and green for anything else. No
 * background colour is set on the root, so the theme's background shows.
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

import com.quarira.transkey.pattern.TransKeyPatternView2;

/** The second pattern screen: a title, a status mark, the pattern grid and a cancel button. */
public class BasePatternActivity2 extends Activity {

    /**
     * Static, so a single value is shared by every instance of this screen.
     */
    public static int patternOption;

    protected Context context;
    protected TransKeyPatternView2 patternView;
    protected TextView titleView;
    protected View animationView;
    protected Button actionButton;
    protected int animationResId;
    protected int minPatternSize = 4;
    protected String titleText = "";
    protected int titleStyle;
    protected int titleTextColor = Color.BLACK;
    protected float titleTextSize = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView = new TextView(this);
        // titleTextSize is applied once, at creation; later changes to the field do not resize the
        // title.
        titleView.setTextSize(titleTextSize);
        animationView = new View(this);
        patternView = new TransKeyPatternView2(this);
        actionButton = new Button(this);
        actionButton.setText("Cancel");
        root.addView(titleView);
        root.addView(animationView, new LinearLayout.LayoutParams(24, 24));
        // Zero height with weight 1 lets the grid take whatever height the title, mark and button
        // leave.
        root.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(actionButton);
        setContentView(root);
    }

    protected void resetPatternDisplay() {
        patternView.clearPattern();
        showMessage(PatternMessage.DRAW);
    }

    protected void showMessage(PatternMessage message) {
        animationView.setBackgroundColor(message == PatternMessage.TOO_SHORT ? Color.RED : Color.GREEN);
    }

    /**
     * Always false here; because the method is protected and not final, a subclass can override it
     * to return true.
     */
    protected boolean isInStealthMode() {
        return false;
    }
}
