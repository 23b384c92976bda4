package com.norvavio.barking.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that hands out its thumb drawable, so a label can follow the thumb. SeekBar.getThumb()
 * only exists from API 16, so the drawable is kept as it is set.
 */
public class SeekBarWithThumb extends SeekBar {

    // No initializer: the super constructor sets the thumb before field initializers would run.
    private Drawable mThumb;

    public SeekBarWithThumb(Context context) {
        super(context);
    }

    public SeekBarWithThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarWithThumb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

    /** The thumb drawable; its bounds are relative to the bar's left padding. */
    public Drawable getSeekBarThumb() {
        return mThumb;
    }
}
