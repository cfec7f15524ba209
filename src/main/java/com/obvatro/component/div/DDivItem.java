/*
 * Declares, as a Parcelable contract, the per-child layout settings a flex-style container can
 * read from each item: ordering, flex basis, grow and shrink, line wrapping, self alignment, size
 * bounds, margins, padding and absolute offsets. Most settings appear twice, once as plain int or
 * float accessors and once as multi-unit DValue or DWidthHeight accessors. An implementer
 * therefore holds both forms, and the interface does not link one form to the other.
 */
package com.obvatro.component.div;

import android.os.Parcelable;

import com.obvatro.component.common.type.DValue;
import com.obvatro.component.common.type.DWidthHeight;

public interface DDivItem extends Parcelable {
    /**
     * Interface fields are implicitly public static final, so these values are constants shared by
     * every implementer.
     */
    int ORDER_DEFAULT                   = 1;
    int MAX_SIZE                        = 16777215; // 0xffffff

    /**
     * Basis percent defaults to -1, grow to 0 and shrink to 1, while FLEX_SHRINK_NOT_SET is a
     * separate constant equal to 0.
     */
    float FLEX_BASIS_PERCENT_DEFAULT    = -1;
    float FLEX_GROW_DEFAULT             = 0;
    float FLEX_SHRINK_DEFAULT           = 1;
    float FLEX_SHRINK_NOT_SET           = 0;

    int getOrder ();
    void setOrder (int order);

    float getFlexBasisPercent ();
    void setFlexBasisPercent (float flexBasisPercent);

    float getFlexGrow ();
    void setFlexGrow (float flexGrow);

    float getFlexShrink ();
    void setFlexShrink (float flexShrink);

    boolean isWrapBefore ();
    void setWrapBefore (boolean wrapBefore);

    int getAlignSelf();
    void setAlignSelf(int align);

    int getWidth();
    void setWidth(int width);

    int getHeight();
    void setHeight(int height);

    int getMinWidth();
    void setMinWidth(int minWidth);

    int getMaxWidth();
    void setMaxWidth(int maxWidth);

    int getMinHeight();
    void setMinHeight(int minHeight);

    int getMaxHeight();
    void setMaxHeight(int maxHeight);

    /**
     * Absolute positioning has one overall flag, and each side also has its own offset and,
     * further below, its own use flag.
     */
    boolean getAbsolute();
    void setAbsolute(boolean isAbsolute);

    int getAbsoluteTop();
    void setAbsoluteTop(int top);

    int getAbsoluteRight();
    void setAbsoluteRight(int right);

    int getAbsoluteBottom();
    void setAbsoluteBottom(int bottom);

    int getAbsoluteLeft();
    void setAbsoluteLeft(int left);

    /**
     * This interface declares no pixel margin setters; margins can be set here only through the
     * multi-unit setters.
     */
    int getMarginTop();

    int getMarginRight();

    int getMarginBottom();

    int getMarginLeft();

    int getMarginStart();
    int getMarginEnd();

    boolean getUseAbsoluteTop();
    void setUseAbsoluteTop(boolean useAbsoluteTop);

    boolean getUseAbsoluteRight();
    void setUseAbsoluteRight(boolean useAbsoluteRight);

    boolean getUseAbsoluteBottom();
    void setUseAbsoluteBottom(boolean useAbsoluteBottom);

    boolean getUseAbsoluteLeft();
    void setUseAbsoluteLeft(boolean useAbsoluteLeft);

    /**
     * A second shrink value, kept apart from getFlexShrink, with its own accessor pair.
     */
    float getHtmlFlexShrink();
    void setHtmlFlexShrink(float htmlFlexShrink);

    /**
     * Width and height use DWidthHeight, while the min, max, margin, absolute and padding values
     * use DValue.
     */
    DWidthHeight getMultiUnitWidth();
    void setMultiUnitWidth(DWidthHeight dWidthHeight);

    DWidthHeight getMultiUnitHeight();
    void setMultiUnitHeight(DWidthHeight dWidthHeight);

    DValue getMultiUnitMinWidth();
    void setMultiUnitMinWidth(DValue dValue);

    DValue getMultiUnitMaxWidth();
    void setMultiUnitMaxWidth(DValue dValue);

    DValue getMultiUnitMinHeight();
    void setMultiUnitMinHeight(DValue dValue);

    DValue getMultiUnitMaxHeight();
    void setMultiUnitMaxHeight(DValue dValue);

    DValue getMultiUnitMarginTop();
    void setMultiUnitMarginTop(DValue dValue);

    DValue getMultiUnitMarginRight();
    void setMultiUnitMarginRight(DValue dValue);

    DValue getMultiUnitMarginBottom();
    void setMultiUnitMarginBottom(DValue dValue);

    DValue getMultiUnitMarginLeft();
    void setMultiUnitMarginLeft(DValue dValue);

    DValue getMultiUnitAbsoluteTop ();
    void setMultiUnitAbsoluteTop (DValue top);

    DValue getMultiUnitAbsoluteRight ();
    void setMultiUnitAbsoluteRight (DValue right);

    DValue getMultiUnitAbsoluteBottom ();
    void setMultiUnitAbsoluteBottom (DValue bottom);

    DValue getMultiUnitAbsoluteLeft ();
    void setMultiUnitAbsoluteLeft (DValue left);

    /**
     * Padding is declared only in multi-unit form, with no plain int accessors.
     */
    DValue getMultiUnitPaddingTop();
    void setMultiUnitPaddingTop(DValue dValue);

    DValue getMultiUnitPaddingRight();
    void setMultiUnitPaddingRight(DValue dValue);

    DValue getMultiUnitPaddingBottom();
    void setMultiUnitPaddingBottom(DValue dValue);

    DValue getMultiUnitPaddingLeft();
    void setMultiUnitPaddingLeft(DValue dValue);
}
