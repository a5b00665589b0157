/*
 * Measures the first child, then sizes itself to the box that child fills once turned by angle
 * degrees. Layout centres the unturned child in that box, and drawing rotates the canvas about the
 * layout's centre so the turned child lands inside it. The angle comes from the angle XML
 * attribute (default 0) or from setAngle.
 */
package com.lorvenia.phonewatermark;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws its one child rotated by the angle about its centre, and measures itself as the bounding box
 * of the rotated child, so that a WRAP_CONTENT window fits the rotated watermark.
 */
public class RotateLayout extends ViewGroup {
    private int angle;
    private final Matrix rotateMatrix = new Matrix();
    private final RectF childBounds = new RectF();

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateLayout);
        angle = a.getInt(R.styleable.RotateLayout_angle, 0);
        a.recycle();
    }

    public void setAngle(int degrees) {
        angle = degrees;
        // The measured size depends on the angle, so a new measure pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requires at least one child; only the first one is measured, placed and drawn turned.
        View child = getChildAt(0);
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        childBounds.set(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        rotateMatrix.setRotate(angle);
        // mapRect stores the axis-aligned bounds of the turned rectangle; for example, a 200x50
        // child gives 50x200 at 90 degrees and about 177x177 at 45.
        rotateMatrix.mapRect(childBounds);
        setMeasuredDimension(Math.round(childBounds.width()), Math.round(childBounds.height()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        // The offsets can be negative: a 200x50 child in a 50x200 layout gets left -75 and top 75,
        // and the canvas rotation then brings it inside.
        int left = (r - l - child.getMeasuredWidth()) / 2;
        int top = (b - t - child.getMeasuredHeight()) / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Save and restore keep the rotation from reaching anything drawn after the children.
        canvas.save();
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
