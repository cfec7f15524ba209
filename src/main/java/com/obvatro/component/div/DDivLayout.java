/*
 * Measures and places the children of a flex container in one line. onMeasure first resolves each
 * child's multi-unit LayoutParams into pixel fields against the content box, measures absolute
 * children apart from the flow, measures the rest in order with the space earlier children left,
 * and then hands leftover or missing main-axis space out by flexGrow or htmlFlexShrink. onLayout
 * reads the measured sizes and the pixel fields that resolve wrote into the params, places
 * absolute children by their edges and runs the flow along the main axis with justifyContent and
 * the cross alignment. Every property setter requests a layout only when the value changes.
 */
package com.obvatro.component.div;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obvatro.common.Util;
import com.obvatro.component.common.type.DValue;
import com.obvatro.component.common.type.DWidthHeight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single-line flex box: children are laid out along flexDirection (row 0, row-reverse 1,
 * column 2, column-reverse 3) with justifyContent, alignItems/alignSelf, order, flexGrow,
 * flexShrink and flexBasisPercent, and sized by the multi-unit values in their LayoutParams.
 * Children with absolute set are placed by their absolute left/top/right/bottom instead.
 * The constants are those that DStyle converts the style strings to.
 */
public class DDivLayout extends ViewGroup {
    public static final int ROW = 0, ROW_REVERSE = 1, COLUMN = 2, COLUMN_REVERSE = 3;
    public static final int FLEX_START = 0, FLEX_END = 1, CENTER = 2, SPACE_BETWEEN = 3, SPACE_AROUND = 4, SPACE_EVENLY = 5;
    /**
     * Align values share FLEX_START, FLEX_END and CENTER with the justify constants; ALIGN_AUTO on
     * a child means it follows alignItems. onLayout handles FLEX_END and CENTER and puts every
     * other value, baseline and stretch included, at the cross start; stretch also sizes the child
     * in onMeasure.
     */
    public static final int ALIGN_BASELINE = 3, ALIGN_STRETCH = 4, ALIGN_AUTO = -1;

    private int flexDirection = ROW;
    private int flexWrap = 0;
    private int justifyContent = FLEX_START;
    private int alignItems = FLEX_START;
    private int alignContent = FLEX_START;

    public DDivLayout(Context context) { this(context, null); }
    public DDivLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public DDivLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public int getFlexDirection() { return flexDirection; }
    public void setFlexDirection(int v) { if (flexDirection != v) { flexDirection = v; requestLayout(); } }
    public int getFlexWrap() { return flexWrap; }
    public void setFlexWrap(int v) { if (flexWrap != v) { flexWrap = v; requestLayout(); } }
    public int getJustifyContent() { return justifyContent; }
    public void setJustifyContent(int v) { if (justifyContent != v) { justifyContent = v; requestLayout(); } }
    public int getAlignItems() { return alignItems; }
    public void setAlignItems(int v) { if (alignItems != v) { alignItems = v; requestLayout(); } }
    public int getAlignContent() { return alignContent; }
    public void setAlignContent(int v) { if (alignContent != v) { alignContent = v; requestLayout(); } }

    private boolean isRow() { return flexDirection == ROW || flexDirection == ROW_REVERSE; }

    /** Children in drawing order sorted by their order value (stable). */
    private List<View> orderedChildren() {
        ArrayList<View> list = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) list.add(getChildAt(i));
        // Ties keep child index order because Collections.sort is stable; with orders 1, 0, 1 the
        // second child comes first, then the first and third.
        Collections.sort(list, (a, b) -> Integer.compare(order(a), order(b)));
        return list;
    }

    private static int order(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Children whose params are not this class's LayoutParams sort as ORDER_DEFAULT.
        return lp instanceof LayoutParams ? ((LayoutParams) lp).getOrder() : DDivItem.ORDER_DEFAULT;
    }

    private int px(DValue v, int percentBase) {
        if (v == null) return 0;
        // Percentages are taken of percentBase; a null value is 0 px and every other unit goes
        // through Util.htmlValueToIntPx.
        if (v.getUnit() == DValue.UnitType.PERCENT) return Util.INSTANCE.calculatePercentToPx(v.getFloatValue(), percentBase);
        return Util.INSTANCE.htmlValueToIntPx(getContext(), v, this);
    }

    /** Resolves the multi-unit values of lp into its pixel fields, against a content box of w x h. */
    private void resolve(View child, LayoutParams lp, int w, int h) {
        // Writes the pixel results into lp in place on every measure, so onLayout uses what the
        // last measure computed.
        if (lp.multiUnitWidth != null) lp.width = Util.INSTANCE.convertDWidthHeightToPx(getContext(), lp.multiUnitWidth, w);
        if (lp.multiUnitHeight != null) lp.height = Util.INSTANCE.convertDWidthHeightToPx(getContext(), lp.multiUnitHeight, h);
        // Margins in percent, vertical ones included, are taken of the content width w.
        if (lp.multiUnitMarginLeft != null) lp.leftMargin = px(lp.multiUnitMarginLeft, w);
        if (lp.multiUnitMarginRight != null) lp.rightMargin = px(lp.multiUnitMarginRight, w);
        if (lp.multiUnitMarginTop != null) lp.topMargin = px(lp.multiUnitMarginTop, w);
        if (lp.multiUnitMarginBottom != null) lp.bottomMargin = px(lp.multiUnitMarginBottom, w);
        if (lp.multiUnitMinWidth != null) lp.minWidth = px(lp.multiUnitMinWidth, w);
        if (lp.multiUnitMinHeight != null) lp.minHeight = px(lp.multiUnitMinHeight, h);
        if (lp.multiUnitMaxWidth != null) lp.maxWidth = px(lp.multiUnitMaxWidth, w);
        if (lp.multiUnitMaxHeight != null) lp.maxHeight = px(lp.multiUnitMaxHeight, h);
        // Padding is touched only if at least one side has a value; then every side without one
        // becomes 0.
        if (lp.multiUnitPaddingLeft != null || lp.multiUnitPaddingTop != null || lp.multiUnitPaddingRight != null || lp.multiUnitPaddingBottom != null) {
            // All four padding percentages use the width: with w 300, a 10% top padding is 30 px.
            child.setPadding(px(lp.multiUnitPaddingLeft, w), px(lp.multiUnitPaddingTop, w), px(lp.multiUnitPaddingRight, w), px(lp.multiUnitPaddingBottom, w));
        }
        // Edges are resolved only for absolute children; an edge without a value becomes 0.
        if (lp.absolute) {
            lp.absoluteLeft = px(lp.multiUnitAbsoluteLeft, w);
            lp.absoluteTop = px(lp.multiUnitAbsoluteTop, h);
            lp.absoluteRight = px(lp.multiUnitAbsoluteRight, w);
            lp.absoluteBottom = px(lp.multiUnitAbsoluteBottom, h);
        }
    }

    /**
     * A fixed size is measured exactly and clamped to min and max; MATCH_PARENT is measured
     * exactly at the available space, clamped the same way; WRAP_CONTENT gets AT_MOST the
     * available space limited by max only. Negative space is taken as 0, and when min exceeds max
     * min wins. Example: WRAP_CONTENT with 200 px left and the default max gives AT_MOST 200.
     */
    private static int spec(int size, int avail, int min, int max) {
        if (size >= 0) return MeasureSpec.makeMeasureSpec(Math.max(min, Math.min(size, max)), MeasureSpec.EXACTLY);
        if (size == LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(Math.max(min, Math.min(Math.max(avail, 0), max)), MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(Math.max(Math.min(Math.max(avail, 0), max), 0), MeasureSpec.AT_MOST);
    }

    /**
     * As in spec, min wins over max when the two cross.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(v, max)); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec), hMode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // An unspecified axis gets this large finite size, and the checks below compare with the
        // same value to treat that axis as unbounded: no flexBasisPercent, no stretch and no
        // shrinking there.
        if (wMode == MeasureSpec.UNSPECIFIED) w = Integer.MAX_VALUE / 4;
        if (hMode == MeasureSpec.UNSPECIFIED) h = Integer.MAX_VALUE / 4;
        boolean row = isRow();
        int mainAvail = row ? w : h, crossAvail = row ? h : w;
        int mainUsed = 0, crossMax = 0;
        float growSum = 0, shrinkSum = 0;
        List<View> flow = new ArrayList<>();
        for (View child : orderedChildren()) {
            // GONE children take no part in measuring, and onLayout skips them too.
            if (child.getVisibility() == GONE) continue;
            // The cast holds because checkLayoutParams rejects other params, so ViewGroup.addView
            // converts them through generateLayoutParams.
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            resolve(child, lp, w, h);
            // Absolute children are measured against the whole content box and add nothing to
            // mainUsed or crossMax, so they do not size this layout.
            if (lp.absolute) {
                int aw = lp.width, ah = lp.height;
                // With both left and right set and a wrap-content width, the child spans between
                // them: w 300, left 20, right 30 give 250.
                if (lp.useAbsoluteLeft && lp.useAbsoluteRight && aw == LayoutParams.WRAP_CONTENT) aw = w - lp.absoluteLeft - lp.absoluteRight;
                if (lp.useAbsoluteTop && lp.useAbsoluteBottom && ah == LayoutParams.WRAP_CONTENT) ah = h - lp.absoluteTop - lp.absoluteBottom;
                child.measure(spec(aw, w, lp.minWidth, lp.maxWidth), spec(ah, h, lp.minHeight, lp.maxHeight));
                continue;
            }
            int mainSize = row ? lp.width : lp.height;
            // A flex basis percentage overrides the main size on a bounded axis: 25% of 400 is
            // 100.
            if (lp.flexBasisPercent >= 0 && mainAvail < Integer.MAX_VALUE / 4) mainSize = Math.round(mainAvail * lp.flexBasisPercent / 100f);
            int mMargin = row ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
            int cMargin = row ? lp.topMargin + lp.bottomMargin : lp.leftMargin + lp.rightMargin;
            int crossSize = row ? lp.height : lp.width;
            // A wrap-content child aligned stretch fills the cross axis less its margins:
            // crossAvail 100 with 10 px of margin gives an exact 90.
            if (crossSize == LayoutParams.WRAP_CONTENT && alignOf(lp) == ALIGN_STRETCH && crossAvail < Integer.MAX_VALUE / 4) crossSize = crossAvail - cMargin;
            // MATCH_PARENT on the main axis is measured as wrap-content, and each child may use
            // only what the children before it in order left, so an earlier child gets first call
            // on the space.
            int mainSpec = spec(mainSize == LayoutParams.MATCH_PARENT ? LayoutParams.WRAP_CONTENT : mainSize, mainAvail - mainUsed - mMargin,
                    row ? lp.minWidth : lp.minHeight, row ? lp.maxWidth : lp.maxHeight);
            int crossSpec = spec(crossSize, crossAvail - cMargin, row ? lp.minHeight : lp.minWidth, row ? lp.maxHeight : lp.maxWidth);
            if (row) child.measure(mainSpec, crossSpec); else child.measure(crossSpec, mainSpec);
            // mainUsed sums measured main sizes with margins; crossMax keeps the largest cross
            // extent with margins.
            mainUsed += (row ? child.getMeasuredWidth() : child.getMeasuredHeight()) + mMargin;
            crossMax = Math.max(crossMax, (row ? child.getMeasuredHeight() : child.getMeasuredWidth()) + cMargin);
            growSum += lp.flexGrow;
            shrinkSum += lp.htmlFlexShrink;
            flow.add(child);
        }
        // Growing needs an exact main axis; an AT_MOST or unbounded one keeps the children at
        // their measured sizes.
        boolean mainExact = (row ? wMode : hMode) == MeasureSpec.EXACTLY;
        int free = mainAvail - mainUsed;
        // Grow when there is space left and some weight to take it; shrink when the children
        // overflow a bounded main axis and some weight can give.
        if ((free > 0 && growSum > 0 && mainExact) || (free < 0 && shrinkSum > 0 && mainAvail < Integer.MAX_VALUE / 4)) {
            for (View child : flow) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Free space is shared by weight: 90 px spread over grow 1 and 2 adds 30 and 60;
                // an overflow of 60 over shrink 1 and 1 takes 30 from each.
                float weight = free > 0 ? lp.flexGrow / growSum : lp.htmlFlexShrink / shrinkSum;
                if (weight == 0) continue;
                int cur = row ? child.getMeasuredWidth() : child.getMeasuredHeight();
                // The result is clamped to the child's min and max; space a clamped child cannot
                // take is not passed to the others.
                int size = clamp(cur + Math.round(free * weight), row ? lp.minWidth : lp.minHeight, row ? lp.maxWidth : lp.maxHeight);
                int s = MeasureSpec.makeMeasureSpec(Math.max(size, 0), MeasureSpec.EXACTLY);
                // The cross size stays at what the first measure gave.
                if (row) child.measure(s, MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                else child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), s);
                // mainUsed follows the actual change, which can differ from the share after
                // clamping.
                mainUsed += (row ? child.getMeasuredWidth() : child.getMeasuredHeight()) - cur;
            }
        }
        int contentW = row ? mainUsed : crossMax, contentH = row ? crossMax : mainUsed;
        // resolveSize lets an exact parent size win and keeps an AT_MOST result within its limit.
        setMeasuredDimension(resolveSize(contentW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * ALIGN_AUTO defers to the container's alignItems; any other alignSelf wins.
     */
    private int alignOf(LayoutParams lp) { return lp.alignSelf == ALIGN_AUTO ? alignItems : lp.alignSelf; }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean row = isRow();
        boolean reverse = flexDirection == ROW_REVERSE || flexDirection == COLUMN_REVERSE;
        // The content box comes from the final bounds, which can differ from the size used in
        // onMeasure.
        int w = r - l - getPaddingLeft() - getPaddingRight(), h = b - t - getPaddingTop() - getPaddingBottom();
        List<View> flow = new ArrayList<>();
        int used = 0;
        for (View child : orderedChildren()) {
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.absolute) {
                int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
                // Left wins over right and top over bottom; with neither set the child sits at 0.
                // With w 300, right 20 and a 100 px child, x is 180 before padding and the left
                // margin are added.
                int x = lp.useAbsoluteLeft ? lp.absoluteLeft : lp.useAbsoluteRight ? w - lp.absoluteRight - cw : 0;
                int y = lp.useAbsoluteTop ? lp.absoluteTop : lp.useAbsoluteBottom ? h - lp.absoluteBottom - ch : 0;
                x += getPaddingLeft() + lp.leftMargin;
                y += getPaddingTop() + lp.topMargin;
                child.layout(x, y, x + cw, y + ch);
                continue;
            }
            flow.add(child);
            // used sums the in-flow children's main sizes with margins as measured, after any grow
            // or shrink.
            used += row ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        // Reverse directions keep placing from the start of the reversed list; FLEX_START is then
        // moved to pos = free below so the items pack at the end, and FLEX_END with reverse starts
        // at 0.
        if (reverse) Collections.reverse(flow);
        // free is never negative, so overflowing children start at 0 in every justify mode and run
        // past the end.
        int n = flow.size(), free = Math.max((row ? w : h) - used, 0);
        float pos = 0, gap = 0;
        // With free 120 and three children: FLEX_END starts at 120, CENTER at 60, SPACE_BETWEEN
        // gaps 60 from 0, SPACE_AROUND gaps 40 from 20, SPACE_EVENLY gaps 30 from 30.
        switch (justifyContent) {
            case FLEX_END: pos = reverse ? 0 : free; break;
            case CENTER: pos = free / 2f; break;
            // A single child under SPACE_BETWEEN gets no gap and stays at the start.
            case SPACE_BETWEEN: gap = n > 1 ? free / (float) (n - 1) : 0; break;
            case SPACE_AROUND: gap = n > 0 ? free / (float) n : 0; pos = gap / 2; break;
            case SPACE_EVENLY: gap = free / (float) (n + 1); pos = gap; break;
            default: break;
        }
        if (reverse && justifyContent == FLEX_START) pos = free;
        int cross = row ? h : w;
        for (View child : flow) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
            int mStart = row ? lp.leftMargin : lp.topMargin, mEnd = row ? lp.rightMargin : lp.bottomMargin;
            int cStart = row ? lp.topMargin : lp.leftMargin, cEnd = row ? lp.bottomMargin : lp.rightMargin;
            int cSize = row ? ch : cw;
            int c;
            switch (alignOf(lp)) {
                // With a 100 px cross axis, a 40 px child and no margins, FLEX_END puts it at 60
                // and CENTER at 30; other alignments put it at the start margin.
                case FLEX_END: c = cross - cEnd - cSize; break;
                case CENTER: c = cStart + (cross - cStart - cEnd - cSize) / 2; break;
                default: c = cStart; break;
            }
            // pos stays a float and is rounded per child, so fractional gaps do not add up to
            // drift across the line.
            int m = Math.round(pos) + mStart;
            int x = getPaddingLeft() + (row ? m : c), y = getPaddingTop() + (row ? c : m);
            child.layout(x, y, x + cw, y + ch);
            // Advances by the child's main size, both margins and the justify gap.
            pos += (row ? cw : ch) + mStart + mEnd + gap;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }

    @Override
    protected LayoutParams generateDefaultLayoutParams() { return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Copies of this class keep their flex fields; MarginLayoutParams keep their margins; any
        // other params keep only width and height.
        if (p instanceof LayoutParams) return new LayoutParams((LayoutParams) p);
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    /** Flex item parameters; the multi-unit values are turned into pixels when the parent measures. */
    public static class LayoutParams extends MarginLayoutParams implements DDivItem {
        private int order = ORDER_DEFAULT;
        private float flexGrow = FLEX_GROW_DEFAULT;
        private float flexShrink = FLEX_SHRINK_DEFAULT;
        /**
         * onMeasure shrinks by htmlFlexShrink; flexShrink is held next to it and copied and
         * parceled with the rest.
         */
        private float htmlFlexShrink = FLEX_SHRINK_DEFAULT;
        /**
         * Below 0 the basis is ignored and the width or height from the params is used.
         */
        private float flexBasisPercent = FLEX_BASIS_PERCENT_DEFAULT;
        private int alignSelf = ALIGN_AUTO;
        private boolean wrapBefore;
        /**
         * Mins start at 0 and maxes at MAX_SIZE; resolve overwrites them only when a multi-unit
         * value is set.
         */
        private int minWidth, minHeight, maxWidth = MAX_SIZE, maxHeight = MAX_SIZE;
        /**
         * The useAbsolute flags choose which edges onLayout reads; the pixel edges are rewritten
         * from the multi-unit ones on each measure.
         */
        private boolean absolute, useAbsoluteTop, useAbsoluteRight, useAbsoluteBottom, useAbsoluteLeft;
        private int absoluteTop, absoluteRight, absoluteBottom, absoluteLeft;
        private DWidthHeight multiUnitWidth, multiUnitHeight;
        private DValue multiUnitMinWidth, multiUnitMaxWidth, multiUnitMinHeight, multiUnitMaxHeight;
        private DValue multiUnitMarginTop, multiUnitMarginRight, multiUnitMarginBottom, multiUnitMarginLeft;
        private DValue multiUnitAbsoluteTop, multiUnitAbsoluteRight, multiUnitAbsoluteBottom, multiUnitAbsoluteLeft;
        private DValue multiUnitPaddingTop, multiUnitPaddingRight, multiUnitPaddingBottom, multiUnitPaddingLeft;

        public LayoutParams(Context c, AttributeSet attrs) { super(c, attrs); }
        public LayoutParams(int width, int height) { super(width, height); }
        public LayoutParams(ViewGroup.LayoutParams source) { super(source); }
        public LayoutParams(MarginLayoutParams source) { super(source); }
        public LayoutParams(LayoutParams s) {
            super(s);
            order = s.order; flexGrow = s.flexGrow; flexShrink = s.flexShrink; htmlFlexShrink = s.htmlFlexShrink;
            flexBasisPercent = s.flexBasisPercent; alignSelf = s.alignSelf; wrapBefore = s.wrapBefore;
            minWidth = s.minWidth; minHeight = s.minHeight; maxWidth = s.maxWidth; maxHeight = s.maxHeight;
            absolute = s.absolute; useAbsoluteTop = s.useAbsoluteTop; useAbsoluteRight = s.useAbsoluteRight;
            useAbsoluteBottom = s.useAbsoluteBottom; useAbsoluteLeft = s.useAbsoluteLeft;
            absoluteTop = s.absoluteTop; absoluteRight = s.absoluteRight; absoluteBottom = s.absoluteBottom; absoluteLeft = s.absoluteLeft;
            // Fields are assigned, so the copy and its source refer to the same multi-unit
            // objects.
            multiUnitWidth = s.multiUnitWidth; multiUnitHeight = s.multiUnitHeight;
            multiUnitMinWidth = s.multiUnitMinWidth; multiUnitMaxWidth = s.multiUnitMaxWidth;
            multiUnitMinHeight = s.multiUnitMinHeight; multiUnitMaxHeight = s.multiUnitMaxHeight;
            multiUnitMarginTop = s.multiUnitMarginTop; multiUnitMarginRight = s.multiUnitMarginRight;
            multiUnitMarginBottom = s.multiUnitMarginBottom; multiUnitMarginLeft = s.multiUnitMarginLeft;
            multiUnitAbsoluteTop = s.multiUnitAbsoluteTop; multiUnitAbsoluteRight = s.multiUnitAbsoluteRight;
            multiUnitAbsoluteBottom = s.multiUnitAbsoluteBottom; multiUnitAbsoluteLeft = s.multiUnitAbsoluteLeft;
            multiUnitPaddingTop = s.multiUnitPaddingTop; multiUnitPaddingRight = s.multiUnitPaddingRight;
            multiUnitPaddingBottom = s.multiUnitPaddingBottom; multiUnitPaddingLeft = s.multiUnitPaddingLeft;
        }

        @Override public int getOrder() { return order; }
        @Override public void setOrder(int order) { this.order = order; }
        @Override public float getFlexBasisPercent() { return flexBasisPercent; }
        @Override public void setFlexBasisPercent(float v) { flexBasisPercent = v; }
        @Override public float getFlexGrow() { return flexGrow; }
        @Override public void setFlexGrow(float v) { flexGrow = v; }
        @Override public float getFlexShrink() { return flexShrink; }
        @Override public void setFlexShrink(float v) { flexShrink = v; }
        @Override public boolean isWrapBefore() { return wrapBefore; }
        @Override public void setWrapBefore(boolean v) { wrapBefore = v; }
        @Override public int getAlignSelf() { return alignSelf; }
        @Override public void setAlignSelf(int v) { alignSelf = v; }
        @Override public int getWidth() { return width; }
        @Override public void setWidth(int v) { width = v; }
        @Override public int getHeight() { return height; }
        @Override public void setHeight(int v) { height = v; }
        @Override public int getMinWidth() { return minWidth; }
        @Override public void setMinWidth(int v) { minWidth = v; }
        @Override public int getMaxWidth() { return maxWidth; }
        @Override public void setMaxWidth(int v) { maxWidth = v; }
        @Override public int getMinHeight() { return minHeight; }
        @Override public void setMinHeight(int v) { minHeight = v; }
        @Override public int getMaxHeight() { return maxHeight; }
        @Override public void setMaxHeight(int v) { maxHeight = v; }
        @Override public boolean getAbsolute() { return absolute; }
        @Override public void setAbsolute(boolean v) { absolute = v; }
        @Override public int getAbsoluteTop() { return absoluteTop; }
        @Override public void setAbsoluteTop(int v) { absoluteTop = v; }
        @Override public int getAbsoluteRight() { return absoluteRight; }
        @Override public void setAbsoluteRight(int v) { absoluteRight = v; }
        @Override public int getAbsoluteBottom() { return absoluteBottom; }
        @Override public void setAbsoluteBottom(int v) { absoluteBottom = v; }
        @Override public int getAbsoluteLeft() { return absoluteLeft; }
        @Override public void setAbsoluteLeft(int v) { absoluteLeft = v; }
        @Override public int getMarginTop() { return topMargin; }
        @Override public int getMarginRight() { return rightMargin; }
        @Override public int getMarginBottom() { return bottomMargin; }
        @Override public int getMarginLeft() { return leftMargin; }
        @Override public boolean getUseAbsoluteTop() { return useAbsoluteTop; }
        @Override public void setUseAbsoluteTop(boolean v) { useAbsoluteTop = v; }
        @Override public boolean getUseAbsoluteRight() { return useAbsoluteRight; }
        @Override public void setUseAbsoluteRight(boolean v) { useAbsoluteRight = v; }
        @Override public boolean getUseAbsoluteBottom() { return useAbsoluteBottom; }
        @Override public void setUseAbsoluteBottom(boolean v) { useAbsoluteBottom = v; }
        @Override public boolean getUseAbsoluteLeft() { return useAbsoluteLeft; }
        @Override public void setUseAbsoluteLeft(boolean v) { useAbsoluteLeft = v; }
        @Override public float getHtmlFlexShrink() { return htmlFlexShrink; }
        @Override public void setHtmlFlexShrink(float v) { htmlFlexShrink = v; }
        @Override public DWidthHeight getMultiUnitWidth() { return multiUnitWidth; }
        @Override public void setMultiUnitWidth(DWidthHeight v) { multiUnitWidth = v; }
        @Override public DWidthHeight getMultiUnitHeight() { return multiUnitHeight; }
        @Override public void setMultiUnitHeight(DWidthHeight v) { multiUnitHeight = v; }
        @Override public DValue getMultiUnitMinWidth() { return multiUnitMinWidth; }
        @Override public void setMultiUnitMinWidth(DValue v) { multiUnitMinWidth = v; }
        @Override public DValue getMultiUnitMaxWidth() { return multiUnitMaxWidth; }
        @Override public void setMultiUnitMaxWidth(DValue v) { multiUnitMaxWidth = v; }
        @Override public DValue getMultiUnitMinHeight() { return multiUnitMinHeight; }
        @Override public void setMultiUnitMinHeight(DValue v) { multiUnitMinHeight = v; }
        @Override public DValue getMultiUnitMaxHeight() { return multiUnitMaxHeight; }
        @Override public void setMultiUnitMaxHeight(DValue v) { multiUnitMaxHeight = v; }
        @Override public DValue getMultiUnitMarginTop() { return multiUnitMarginTop; }
        @Override public void setMultiUnitMarginTop(DValue v) { multiUnitMarginTop = v; }
        @Override public DValue getMultiUnitMarginRight() { return multiUnitMarginRight; }
        @Override public void setMultiUnitMarginRight(DValue v) { multiUnitMarginRight = v; }
        @Override public DValue getMultiUnitMarginBottom() { return multiUnitMarginBottom; }
        @Override public void setMultiUnitMarginBottom(DValue v) { multiUnitMarginBottom = v; }
        @Override public DValue getMultiUnitMarginLeft() { return multiUnitMarginLeft; }
        @Override public void setMultiUnitMarginLeft(DValue v) { multiUnitMarginLeft = v; }
        @Override public DValue getMultiUnitAbsoluteTop() { return multiUnitAbsoluteTop; }
        @Override public void setMultiUnitAbsoluteTop(DValue v) { multiUnitAbsoluteTop = v; }
        @Override public DValue getMultiUnitAbsoluteRight() { return multiUnitAbsoluteRight; }
        @Override public void setMultiUnitAbsoluteRight(DValue v) { multiUnitAbsoluteRight = v; }
        @Override public DValue getMultiUnitAbsoluteBottom() { return multiUnitAbsoluteBottom; }
        @Override public void setMultiUnitAbsoluteBottom(DValue v) { multiUnitAbsoluteBottom = v; }
        @Override public DValue getMultiUnitAbsoluteLeft() { return multiUnitAbsoluteLeft; }
        @Override public void setMultiUnitAbsoluteLeft(DValue v) { multiUnitAbsoluteLeft = v; }
        @Override public DValue getMultiUnitPaddingTop() { return multiUnitPaddingTop; }
        @Override public void setMultiUnitPaddingTop(DValue v) { multiUnitPaddingTop = v; }
        @Override public DValue getMultiUnitPaddingRight() { return multiUnitPaddingRight; }
        @Override public void setMultiUnitPaddingRight(DValue v) { multiUnitPaddingRight = v; }
        @Override public DValue getMultiUnitPaddingBottom() { return multiUnitPaddingBottom; }
        @Override public void setMultiUnitPaddingBottom(DValue v) { multiUnitPaddingBottom = v; }
        @Override public DValue getMultiUnitPaddingLeft() { return multiUnitPaddingLeft; }
        @Override public void setMultiUnitPaddingLeft(DValue v) { multiUnitPaddingLeft = v; }

        @Override public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match createFromParcel exactly. Absolute settings and
            // multi-unit values are not written, so restored params have absolute off and none of
            // them.
            dest.writeInt(width); dest.writeInt(height);
            dest.writeInt(order); dest.writeFloat(flexGrow); dest.writeFloat(flexShrink); dest.writeFloat(htmlFlexShrink);
            dest.writeFloat(flexBasisPercent); dest.writeInt(alignSelf); dest.writeByte((byte) (wrapBefore ? 1 : 0));
            dest.writeInt(leftMargin); dest.writeInt(topMargin); dest.writeInt(rightMargin); dest.writeInt(bottomMargin);
            dest.writeInt(minWidth); dest.writeInt(minHeight); dest.writeInt(maxWidth); dest.writeInt(maxHeight);
        }

        public static final Parcelable.Creator<LayoutParams> CREATOR = new Parcelable.Creator<LayoutParams>() {
            @Override
            public LayoutParams createFromParcel(Parcel in) {
                // Java evaluates the arguments left to right, so width is read before height, as
                // written.
                LayoutParams lp = new LayoutParams(in.readInt(), in.readInt());
                lp.order = in.readInt(); lp.flexGrow = in.readFloat(); lp.flexShrink = in.readFloat(); lp.htmlFlexShrink = in.readFloat();
                // wrapBefore travels as one byte, 1 for true.
                lp.flexBasisPercent = in.readFloat(); lp.alignSelf = in.readInt(); lp.wrapBefore = in.readByte() != 0;
                lp.leftMargin = in.readInt(); lp.topMargin = in.readInt(); lp.rightMargin = in.readInt(); lp.bottomMargin = in.readInt();
                lp.minWidth = in.readInt(); lp.minHeight = in.readInt(); lp.maxWidth = in.readInt(); lp.maxHeight = in.readInt();
                return lp;
            }

            @Override
            public LayoutParams[] newArray(int size) { return new LayoutParams[size]; }
        };
    }
}
