/*
 * A row of page indicator dots. Setting the page count rebuilds one Dot per page and selects the
 * first. setCurrentPage clamps its index into the child range and marks only that child as
 * selected. Each Dot reads that flag when it draws, using the tint color instead of gray. The
 * first and last dots get layout weight 1 and the middle ones get 0, so spare width goes to the
 * outer dots.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.selronia.libcore.android.Color;

import net.velbeza.android.utilities.Device;

public class PageControl extends LinearLayout {

    //region Fields
    private int _numberOfPages;
    private int _currentPage;
    //endregion

    //region Getters & Setters
    public int getNumberOfPages() {
        return _numberOfPages;
    }
    public void setNumberOfPages(int numberOfPages) { _numberOfPages = numberOfPages; build(); }
    //endregion

    //region Constructors
    public PageControl(Context context) {
        super(context);
    }
    //endregion

    //region Private
    private void build() {
        removeAllViews();
        for (int i = 0; i < _numberOfPages; i++) {
            Dot dot = new Dot(getContext(), (i == 0));
            LayoutParams params = new LayoutParams(Device.toPixels(7), Device.toPixels(7));
            // Only the end dots take extra width. The first dot draws its circle at its right edge
            // and the others at their left edge, so the circles pack together in the middle of the
            // row.
            params.weight = (i == 0 || i == _numberOfPages - 1 ? 1.0f : 0.0f);
            params.setMargins(Device.toPixels(5), Device.toPixels(5), Device.toPixels(5), Device.toPixels(5));
            addView(dot, params);
        }

        if (getChildCount() > 0) {
            setCurrentPage(0);
        }
    }
    //endregion

    //region Getters & Setters
    public int getCurrentPage() {
        return _currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // Clamping example: with 4 dots, -2 becomes 0 and 9 becomes 3. With no dots the index
        // becomes -1, and the child-count check below keeps it from being used.
        if (currentPage < 0) {
            _currentPage = 0;
        }
        else if (currentPage >= getChildCount()) {
            _currentPage = getChildCount() - 1;
        }
        else {
            _currentPage = currentPage;
        }

        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(false);
            }

            getChildAt(_currentPage).setSelected(true);
        }
    }
    //endregion

    //region Dot
    private class Dot extends View {
        private boolean _isFirst;
        private Paint _tintPaint;
        private Paint _currentTintPaint;

        public Dot(Context context, boolean isFirst) {
            super(context);
            _isFirst = isFirst;

            _tintPaint = new Paint();
            _tintPaint.setAntiAlias(true);
            _tintPaint.setColor(android.graphics.Color.GRAY);

            _currentTintPaint = new Paint(_tintPaint);
            _currentTintPaint.setColor(Color.TINT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // xInset is half the height. For the square 7 dp middle dots this centers the circle,
            // while in a widened end dot it keeps the circle at one edge.
            int xInset = (canvas.getHeight() / 2);

            canvas.drawCircle(
                    (_isFirst ? (canvas.getWidth() - xInset) : xInset),
                    canvas.getHeight() / 2,
                    Device.toPixels(7) / 2.0f,
                    (isSelected() ? _currentTintPaint : _tintPaint)
            );
        }
    }
    //endregion
}
