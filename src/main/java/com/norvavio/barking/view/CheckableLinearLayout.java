package com.norvavio.barking.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout with a checked state, shown through state_checked in its drawable state (children
 * with duplicateParentState follow it). A tap toggles it and tells the listener; setChecked from
 * code changes the state silently.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    /** Told when the user toggles the layout by a tap. */
    public interface OnCheckedChangeListener {
        void onCheckedChange(CheckableLinearLayout view, boolean isChecked);
    }

    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A listener makes the layout clickable, so taps reach it. */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        if (listener != null) {
            setClickable(true);
        }
    }

    @Override
    public boolean performClick() {
        toggle();
        if (mListener != null) {
            mListener.onCheckedChange(this, mChecked);
        }
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
