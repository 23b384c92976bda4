/*
 * Builds a horizontally scrolling row of tab labels for a ViewPager and paints an underline that
 * slides between tabs as pages are dragged. setViewPager registers a single page-change listener
 * and rebuilds one TextView per adapter page; that listener passes the page index and the
 * fractional swipe offset both to the inner strip, which redraws the indicator, and to
 * scrollToTab, which keeps the active tab near the left edge. setCount fixes every tab's width
 * during onMeasure so n tabs share the visible width, and onLayout re-scrolls to the current page
 * after a size change. The strip's position and offset are written only by onPagerScrolled and
 * read only by its onDraw.
 */
package com.norvavio.barking.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs for a ViewPager: one TextView per page, titled by the adapter's getPageTitle.
 * It draws a coloured indicator under the current tab that follows the pager while it scrolls,
 * keeps that tab in view, and a tap on a tab shows its page. With setCount(n) each tab takes 1/n
 * of the strip's width; without it tabs wrap their titles and the strip scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours of the indicator under a tab and of the divider after it; 0 draws nothing. */
    public interface TabColorize {
        /**
         * Called from onDraw for the tab under the indicator and, while a swipe is in progress,
         * also for the following tab, so the two returned colours are blended by the swipe
         * fraction.
         */
        int getIndicatorColor(int position);

        /**
         * Asked once for each gap between neighbouring tabs, with the index of the tab on the
         * left; a colour whose alpha is zero skips that divider.
         */
        int getDividerColor(int position);
    }

    /**
     * Converted to pixels once in the constructor; scrollToTab subtracts it so the edge of the
     * previous tab stays in view.
     */
    private static final int TITLE_OFFSET_DP = 24;
    /**
     * Converted per tab in createTab: the vertical padding uses the full value and the horizontal
     * padding a quarter of it, so at density 2 a tab gets 32 px top and bottom and 8 px left and
     * right.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final TabStrip mTabStrip;
    private final int mTitleOffset;
    /**
     * Kept so the listener can be removed when another pager is set, and so tab clicks can switch
     * that pager's page.
     */
    private ViewPager mViewPager;
    /**
     * Zero, the default, leaves tabs measured by their content.
     */
    private int mCount;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // The int cast truncates: at density 1.5 the offset is 36 px.
        mTitleOffset = (int) (TITLE_OFFSET_DP * getResources().getDisplayMetrics().density);
        mTabStrip = new TabStrip(context);
        // With fill-viewport on, the strip is stretched to at least the scroll view's width, so a
        // few narrow tabs still span the whole bar.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Number of tabs that share the visible width equally; 0 lets tabs wrap their titles. */
    public void setCount(int count) {
        mCount = count;
        // Widths are only applied inside onMeasure, so a new count takes effect on the next layout
        // pass.
        requestLayout();
    }

    public void setCustomTabColorize(TabColorize colorize) {
        mTabStrip.setTabColorize(colorize);
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager viewPager) {
        // Detaching from the earlier pager first keeps its scrolling from moving this strip's
        // indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        // Tabs are dropped even when the new pager is null, which leaves an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabs();
        }
    }

    private void populateTabs() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // Without an adapter the strip stays empty; tabs are rebuilt only by calling setViewPager
        // again.
        if (adapter == null) {
            return;
        }
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTab(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setSelected(i == current);
            // Copied into a final local so each click listener captures its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab);
        }
        // Places the indicator under the current page at once, before any scroll event arrives.
        mTabStrip.onPagerScrolled(current, 0f);
    }

    private TextView createTab(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setMaxLines(2); // a long title wraps to a second line; setSingleLine would undo setAllCaps
        tab.setAllCaps(true);
        TypedValue background = new TypedValue();
        // The theme's selectable-item background gives touch feedback; the resourceId check skips
        // a theme where the attribute resolves to an inline value rather than a resource.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                background, true) && background.resourceId != 0) {
            tab.setBackgroundResource(background.resourceId);
        }
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        tab.setPadding(padding / 4, padding, padding / 4, padding);
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return tab;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width has no meaningful size to divide, so tabs keep wrapping their
        // titles then; for example a 720 px spec with no padding and a count of 3 gives each tab
        // 240 px.
        if (mCount > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                    - getPaddingRight();
            // Math.max keeps padding wider than the spec from producing a negative width; integer
            // division drops the remainder, so 721 px over 3 tabs is still 240 px each.
            int tabWidth = Math.max(0, available / mCount);
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Layout params are changed in place before super.onMeasure so the strip measures
                // its children with the new widths; tabs added later get theirs on the next
                // measure.
                mTabStrip.getChildAt(i).getLayoutParams().width = tabWidth;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only after a size or position change, so ordinary relayouts do not snap the scroll back
        // while a swipe is moving it.
        if (changed && mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, int offsetPixels) {
        View tab = mTabStrip.getChildAt(position);
        // getChildAt gives null for a position with no tab, for example before tabs are built.
        if (tab == null) {
            return;
        }
        int target = tab.getLeft() + offsetPixels;
        // Only the first tab at rest scrolls to its own left edge; otherwise a tab starting at 300
        // px plus a 0 px offset scrolls to 264 px when the title offset is 36 px. Out-of-range
        // values are clamped by HorizontalScrollView.
        if (position > 0 || offsetPixels > 0) {
            // Leave part of the previous tab visible.
            target -= mTitleOffset;
        }
        scrollTo(target, 0);
    }

    /**
     * One instance is both added and removed, which is why it lives in a field rather than being
     * created in setViewPager.
     */
    private final ViewPager.OnPageChangeListener mPageListener
            = new ViewPager.OnPageChangeListener() {
        // Lets onPageSelected tell a jump made while idle, such as a tab tap, from a swipe, during
        // which onPageScrolled already moves the indicator.
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores pages that have no tab, for example when the adapter grew after the tabs
            // were built.
            if (position < 0 || position >= mTabStrip.getChildCount()) {
                return;
            }
            mTabStrip.onPagerScrolled(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            // The pixel offset is the swipe fraction of the current tab's own width, so scrolling
            // follows tabs of different widths: 0.5 on a 200 px tab adds 100 px.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPagerScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            // Runs whatever the scroll state, so the selected style follows the page even
            // mid-swipe.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    };

    /** The row of tabs; draws the bottom line, the dividers and the selected indicator. */
    private static class TabStrip extends LinearLayout {
        private static final int INDICATOR_DP = 3;
        private static final int BOTTOM_BORDER_DP = 1;
        /**
         * Fraction of the strip's height each divider spans, centred vertically.
         */
        private static final float DIVIDER_HEIGHT = 0.5f;

        private final Paint mPaint = new Paint();
        private final float mDensity;
        /**
         * Used until setTabColorize is given a non-null colorizer.
         */
        private TabColorize mColorize = new TabColorize() {
            @Override
            public int getIndicatorColor(int position) {
                return 0xFF33B5E5;
            }

            @Override
            public int getDividerColor(int position) {
                return 0x20000000;
            }
        };
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout without a background skips onDraw by default; this flag is what lets
            // the indicator and dividers be painted.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mDensity = context.getResources().getDisplayMetrics().density;
        }

        void setTabColorize(TabColorize colorize) {
            // A null argument keeps the current colours, so onDraw never finds a null colorizer.
            if (colorize != null) {
                mColorize = colorize;
            }
            invalidate();
        }

        void onPagerScrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();

            // mPosition can outlast the tabs it pointed at, so a position beyond the child count
            // draws no indicator.
            if (count > 0 && mPosition < count) {
                View tab = getChildAt(mPosition);
                float left = tab.getLeft();
                float right = tab.getRight();
                int color = mColorize.getIndicatorColor(mPosition);
                // Linear interpolation toward the next tab: with offset 0.25, a tab spanning 0 to
                // 200 and the next spanning 200 to 350, the indicator runs from 50 to 237.5. The
                // last tab has no next one, so the indicator stays on it.
                if (mOffset > 0f && mPosition < count - 1) {
                    View next = getChildAt(mPosition + 1);
                    // The next tab's colour is passed first so an offset of 1 gives it entirely.
                    color = blend(mColorize.getIndicatorColor(mPosition + 1), color, mOffset);
                    left = mOffset * next.getLeft() + (1f - mOffset) * left;
                    right = mOffset * next.getRight() + (1f - mOffset) * right;
                }
                // A faint line along the bottom in the indicator's colour, then the indicator.
                mPaint.setColor(Color.argb(0x26, Color.red(color), Color.green(color),
                        Color.blue(color)));
                // The border spans the whole strip width, BOTTOM_BORDER_DP pixels scaled by
                // density, drawn before the indicator so the indicator covers it.
                canvas.drawRect(0, height - BOTTOM_BORDER_DP * mDensity, getWidth(), height,
                        mPaint);
                mPaint.setColor(color);
                canvas.drawRect(left, height - INDICATOR_DP * mDensity, right, height, mPaint);
            }

            // With DIVIDER_HEIGHT 0.5 and a 48 px strip the divider runs from 12 to 36.
            float dividerTop = height * (1f - DIVIDER_HEIGHT) / 2f;
            // At least one pixel, so dividers stay visible at densities below 1.
            mPaint.setStrokeWidth(Math.max(1f, mDensity));
            // count - 1 dividers, none after the last tab; with no tabs the loop does not run.
            for (int i = 0; i < count - 1; i++) {
                int color = mColorize.getDividerColor(i);
                if (Color.alpha(color) == 0) {
                    continue;
                }
                mPaint.setColor(color);
                float x = getChildAt(i).getRight();
                canvas.drawLine(x, dividerTop, x, dividerTop + height * DIVIDER_HEIGHT, mPaint);
            }
        }

        /** Mixes two colours: ratio 1 gives the first, 0 the second. */
        private static int blend(int first, int second, float ratio) {
            // Each channel is mixed separately and truncated; Color.rgb makes the result fully
            // opaque, so the inputs' alpha is dropped. Red 200 and 100 at ratio 0.25 give 125.
            float inverse = 1f - ratio;
            return Color.rgb(
                    (int) (Color.red(first) * ratio + Color.red(second) * inverse),
                    (int) (Color.green(first) * ratio + Color.green(second) * inverse),
                    (int) (Color.blue(first) * ratio + Color.blue(second) * inverse));
        }
    }
}
