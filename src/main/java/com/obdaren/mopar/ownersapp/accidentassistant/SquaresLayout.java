/*
 * Arranges its children as equal squares in a grid whose line length comes from the styled columns
 * attribute. onMeasure and onLayout both branch on mode: width mode takes the cell side from the
 * width and grows the height by rows, and height mode takes it from the height and grows the
 * width. Children are measured to at most one cell and placed by their index, so a GONE child
 * keeps its slot empty.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.StyleableAttrs;

/**
 * Lays out its children as equal square cells in a grid.
 *
 * In width mode (0) the cell size is the width divided by the number of columns and rows grow
 * downwards. In height mode (1) the cell size is the height divided by that number and the
 * columns grow to the right.
 *
 * If the styled number of columns is not positive, 4 is used; an unknown mode falls back to 0.
 */
public class SquaresLayout extends ViewGroup {

    /**
     * Cells per row in width mode, or per column in height mode; kept positive because measuring
     * and layout divide by it.
     */
    int columns = 4;
    int mode = 0; // 0 = width, 1 = height

    public SquaresLayout(Context context) {
        super(context);
    }

    public SquaresLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public SquaresLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.SquaresLayout);

        // Index 1 of the styleable array is read as the column count and index 0 as the mode.
        columns = a.getInt(1, 4);
        mode = a.getInt(0, 0);

        if (columns <= 0)
            columns = 4;

        if (0 != mode && 1 != mode)
            mode = 0;

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mode == 0) {
            measureWidthBased(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureHeightBased(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureWidthBased(int widthMeasureSpec, int heightMeasureSpec) {

        // The width spec must not be UNSPECIFIED, because the cell size is derived from its size.
        assert (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);

        int childCount = getChildCount();
        
        int rows;

        int width = MeasureSpec.getSize(widthMeasureSpec);
        
        // Integer division: a width of 1000 with 4 columns gives 250-pixel cells, and any
        // remainder stays empty on the right.
        int cellSize = width / columns;

        // Rows round up and GONE children still count: 9 children in 4 columns need 3 rows, so
        // 250-pixel cells give a height of 750.
        rows = (int)Math.ceil((double)childCount / columns);

        // the height grows with the number of rows
        int height = cellSize * rows;

        for (int i = 0; i < childCount; i++) {

            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                // pass manufactured sizes to children
                child.measure(MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.AT_MOST),
                              MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.AT_MOST));
            }
        }

        setMeasuredDimension(width, height);
    }

    private void measureHeightBased(int widthMeasureSpec, int heightMeasureSpec) {

        assert (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED);

        int childCount = getChildCount();

        int width;
        int rows;

        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Here columns means cells per column: a height of 400 with 4 gives 100-pixel cells.
        int cellSize = height / columns;

        rows = (int)Math.ceil((double)childCount / columns);

        // The width grows with the number of column strips: 10 children make 3 strips, 300 pixels
        // wide.
        width = cellSize * rows;

        for (int i = 0; i < childCount; i++) {

            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                // pass manufactured sizes to children
                child.measure(MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.AT_MOST));
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // The 1x1 size is never used, since every child is sized to a cell.
        return new LayoutParams(1, 1);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mode == 0) {
            layoutWidthBased(r - l);
        } else {
            layoutHeightBased(b - t);
        }
    }

    private void layoutWidthBased(int width) {

        int childCount = getChildCount();
        int cellSize = width / columns;

        for (int i = 0; i < childCount; i++) {

            View child = getChildAt(i);

            // Fills row by row: with 4 columns, child 5 lands in column 1 of row 1, at (cellSize,
            // cellSize).
            int left = (i % columns) * cellSize;
            int top = (i / columns) * cellSize;

            // The slot is computed before the GONE check, so a hidden child leaves a gap and the
            // children after it do not move up.
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            child.layout(left, top, left + cellSize, top + cellSize);
        }
    }

    private void layoutHeightBased(int height) {

        int childCount = getChildCount();
        int cellSize = height / columns;

        for (int i = 0; i < childCount; i++) {

            View child = getChildAt(i);

            // Fills column by column: with 4 cells per column, child 1 sits below child 0 and
            // child 4 starts the second column.
            int left = (i / columns) * cellSize;
            int top = (i % columns) * cellSize;

            if (child.getVisibility() == View.GONE) {
                continue;
            }

            child.layout(left, top, left + cellSize, top + cellSize);
        }
    }
}
