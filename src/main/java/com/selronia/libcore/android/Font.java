/*
 * Makes the two brand typefaces at a chosen size through static factories, and lets Span apply
 * such a font to a range of text. The size is kept in sp, and Span turns it into pixels with
 * App.CONTEXT's display metrics each time the text is measured or drawn.
 */
package com.selronia.libcore.android;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * A typeface with a size in sp, as TextView.setTextSize(float) takes it.
 */
public class Font {

    private Typeface _typeface;
    private float _size;

    private Font(Typeface typeface, float size) {
        _typeface = typeface;
        _size = size;
    }

    public static Font lightBrandFont(float size) {
        return new Font(Typeface.create("sans-serif-light", Typeface.NORMAL), size);
    }

    public static Font boldBrandFont(float size) {
        return new Font(Typeface.create("sans-serif", Typeface.BOLD), size);
    }

    public Typeface getTypeface() {
        return _typeface;
    }

    public float getSize() {
        return _size;
    }

    /**
     * Applies the font's typeface and size (sp) to the spanned text.
     */
    public static class Span extends MetricAffectingSpan {

        private Font _font;

        public Span(Font font) {
            _font = font;
        }

        /**
         * Measuring and drawing set the same typeface and size, so the measured width matches the
         * drawn text.
         */
        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(TextPaint paint) {
            paint.setTypeface(_font.getTypeface());
            // TextPaint sizes are in pixels, so the sp size is scaled by the display metrics, e.g.
            // 14sp at a scaled density of 2 gives 28 pixels.
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, _font.getSize(), App.CONTEXT.getResources().getDisplayMetrics()));
        }
    }
}
