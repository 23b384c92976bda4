/*
 * Draws a horizontal track with two round thumbs and turns touches into a selected range of the
 * generic number type. The bounds and the selection are kept as doubles and turned back into T by
 * toValue each time they are read. onTouchEvent picks the nearer thumb on down, moves it on every
 * event through xToValue, and reports both values only on up. valueToX and xToValue share
 * lineStart and lineLength, so drawing and touch use the same mapping.
 */
package com.norvavio.barking.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A bar with two thumbs that pick a range between a fixed minimum and maximum. The thumbs cannot
 * pass each other, but may meet. Dragging moves the nearer thumb; the listener is told when the
 * drag ends. Values set from code are not reported.
 *
 * @param <T> Integer, Long, Short, Byte, Float or Double
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * ARGB colours for the full track and for the selected span and thumbs.
     */
    private static final int LINE_COLOR = 0xFFCCCCCC;
    private static final int RANGE_COLOR = 0xFF8D5B3C;
    /**
     * Sizes in dp; the constructor and onMeasure multiply them by the screen density to get
     * pixels.
     */
    private static final int THUMB_RADIUS_DP = 12;
    private static final int LINE_HEIGHT_DP = 4;
    private static final int DEFAULT_WIDTH_DP = 200;

    /**
     * Which thumb the current drag moves; outside a drag it is NO_THUMB, so moveThumb then changes
     * neither value.
     */
    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    /** Told when the user has moved a thumb. */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept for its runtime class, which toValue uses to choose the boxed type it returns.
     */
    private final T mAbsoluteMin;
    private final double mMin;
    private final double mMax;
    /**
     * mSelectedMin <= mSelectedMax holds after every setter and every drag step.
     */
    private double mSelectedMin;
    private double mSelectedMax;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mLineHeight;

    private int mPressedThumb = NO_THUMB;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        // Only these six boxed types are accepted, because toValue can convert back to no others;
        // absoluteMax is not checked.
        if (!(absoluteMin instanceof Integer || absoluteMin instanceof Long
                || absoluteMin instanceof Short || absoluteMin instanceof Byte
                || absoluteMin instanceof Float || absoluteMin instanceof Double)) {
            throw new IllegalArgumentException("Unsupported number type " + absoluteMin);
        }
        mAbsoluteMin = absoluteMin;
        mMin = absoluteMin.doubleValue();
        mMax = absoluteMax.doubleValue();
        mSelectedMin = mMin;
        mSelectedMax = mMax;

        float density = context.getResources().getDisplayMetrics().density;
        mThumbRadius = THUMB_RADIUS_DP * density;
        mLineHeight = LINE_HEIGHT_DP * density;
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(mSelectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mSelectedMax);
    }

    /** Sets the lower thumb; the upper one is pushed up if it would be below. */
    public void setSelectedMinValue(T value) {
        // With bounds 18..60, setting 10 stores 18.
        mSelectedMin = clamp(value.doubleValue());
        if (mSelectedMax < mSelectedMin) {
            mSelectedMax = mSelectedMin;
        }
        invalidate();
    }

    /** Sets the upper thumb; the lower one is pushed down if it would be above. */
    public void setSelectedMaxValue(T value) {
        mSelectedMax = clamp(value.doubleValue());
        if (mSelectedMin > mSelectedMax) {
            mSelectedMin = mSelectedMax;
        }
        invalidate();
    }

    private double clamp(double value) {
        return Math.max(mMin, Math.min(mMax, value));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        Number number;
        if (mAbsoluteMin instanceof Integer) {
            // Whole-number types round to the nearest value, so a drag stored as 24.6 reads as 25
            // for Integer; Float narrows and Double keeps the value.
            number = (int) Math.round(value);
        } else if (mAbsoluteMin instanceof Long) {
            number = Math.round(value);
        } else if (mAbsoluteMin instanceof Short) {
            number = (short) Math.round(value);
        } else if (mAbsoluteMin instanceof Byte) {
            number = (byte) Math.round(value);
        } else if (mAbsoluteMin instanceof Float) {
            number = (float) value;
        } else {
            number = value;
        }
        return (T) number;
    }

    private float lineStart() {
        // The track is inset by one thumb radius at each end, so a thumb at either bound is still
        // drawn fully inside the padding.
        return getPaddingLeft() + mThumbRadius;
    }

    private float lineLength() {
        // Width 400 px, no padding and a 36 px radius give 400 - 72 = 328; a view narrower than
        // two thumbs gets 0.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius);
    }

    private float valueToX(double value) {
        // When mMin equals mMax every value maps to the track start instead of dividing by zero.
        double fraction = mMax > mMin ? (value - mMin) / (mMax - mMin) : 0;
        return (float) (lineStart() + fraction * lineLength());
    }

    private double xToValue(float x) {
        float length = lineLength();
        // Before layout the width is 0, so any touch maps to mMin.
        if (length <= 0) {
            return mMin;
        }
        // The fraction is held to 0..1 so a finger past either end selects that bound; with
        // lineStart 36, length 328 and bounds 18..60, x = 200 gives fraction 0.5 and value 39.
        double fraction = Math.max(0, Math.min(1, (x - lineStart()) / length));
        return mMin + fraction * (mMax - mMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // An unspecified width, as in a horizontal scroller, falls back to the default width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(DEFAULT_WIDTH_DP * density) : MeasureSpec.getSize(widthMeasureSpec);
        // Room for a pressed thumb, drawn a little larger.
        int height = Math.round(3 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most height from the parent replace or cap the computed
        // one.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(mSelectedMin);
        float maxX = valueToX(mSelectedMax);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(LINE_COLOR);
        canvas.drawRect(lineStart(), centerY - mLineHeight / 2, lineStart() + lineLength(),
                centerY + mLineHeight / 2, mPaint);
        mPaint.setColor(RANGE_COLOR);
        // The selected span is painted over the track between the two thumb centres.
        canvas.drawRect(minX, centerY - mLineHeight / 2, maxX, centerY + mLineHeight / 2, mPaint);

        drawThumb(canvas, minX, centerY, mPressedThumb == MIN_THUMB);
        // The upper thumb is drawn last, so it lies on top when the thumbs meet.
        drawThumb(canvas, maxX, centerY, mPressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        if (pressed) {
            mPaint.setColor(RANGE_COLOR);
            // The halo around a pressed thumb is translucent and half again as wide as the thumb.
            mPaint.setAlpha(0x40);
            canvas.drawCircle(x, y, mThumbRadius * 1.5f, mPaint);
        }
        // An opaque colour also resets the alpha lowered for the halo.
        mPaint.setColor(RANGE_COLOR);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, mThumbRadius / 3, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets a disabled bar's touches go to other views.
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = nearestThumb(x);
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking the gesture in the middle of a drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // Moving on down makes a tap jump the chosen thumb to the touch point.
                moveThumb(x);
                return true;

            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;

            case MotionEvent.ACTION_UP:
                // The listener is told once per gesture, with the values after the last move.
                moveThumb(x);
                endDrag();
                if (mListener != null) {
                    mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                            getSelectedMaxValue());
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the thumb where it was moved but tells the listener
                // nothing.
                endDrag();
                return true;

            default:
                return true;
        }
    }

    /** When the thumbs meet, the side of the touch decides which one moves. */
    private int nearestThumb(float x) {
        float minX = valueToX(mSelectedMin);
        float maxX = valueToX(mSelectedMax);
        float toMin = Math.abs(x - minX);
        float toMax = Math.abs(x - maxX);
        if (toMin < toMax) {
            return MIN_THUMB;
        } else if (toMax < toMin) {
            return MAX_THUMB;
        }
        // Equal distances with x on the lower thumb mean the thumbs meet and the touch is right on
        // them; when both sit at the maximum, the lower thumb moves so it can be dragged down.
        if (x == minX) {
            // Exactly on both: move the one that has room.
            return mSelectedMax < mMax ? MAX_THUMB : MIN_THUMB;
        }
        // Equal distances elsewhere: a touch exactly midway between separate thumbs picks the
        // upper one, and on met thumbs the side of the touch decides.
        return x < minX ? MIN_THUMB : MAX_THUMB;
    }

    private void moveThumb(float x) {
        double value = xToValue(x);
        if (mPressedThumb == MIN_THUMB) {
            // Clamping to the other thumb lets the thumbs meet but never cross.
            mSelectedMin = Math.min(value, mSelectedMax);
        } else if (mPressedThumb == MAX_THUMB) {
            mSelectedMax = Math.max(value, mSelectedMin);
        }
        invalidate();
    }

    private void endDrag() {
        // Clears the pressed state and gives interception back to the parent, on both up and
        // cancel.
        mPressedThumb = NO_THUMB;
        setPressed(false);
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }
}
