/*
 * Text span that puts a fixed typeface on the paint for both measuring and drawing, so measured
 * widths match the drawn glyphs.
 */
package com.zentetro.sdk.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * 지정한 Typeface 로 글자를 그리는 span.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Neither override calls super, so the family name never reaches the paint; a null typeface
     * leaves the paint unchanged.
     */
    private void apply(Paint paint) {
        if (typeface != null) paint.setTypeface(typeface);
    }
}
