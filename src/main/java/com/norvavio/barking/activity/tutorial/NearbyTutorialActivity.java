/*
 * Shows a five-page swipeable tutorial for the nearby filters, placed below a tab bar whose height
 * arrives as an intent extra. onCreate only binds views. onPostCreate builds the title and text
 * pairs, attaches the pager adapter that turns each pair into a fragment, and wires the page
 * listener that highlights the matching bullet and moves an arrow under the matching tab. The
 * adapter reads mTitlesAndTexts, so the list must be filled before the adapter is set. The OK
 * button finishes the activity, and the home item goes through back handling.
 */
package com.norvavio.barking.activity.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.tutorial.NearByTutorialFragment;
import com.norvavio.barking.utils.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

public class NearbyTutorialActivity extends FragmentActivity {
    /**
     * Intent extra key for the tab bar height in pixels; a missing extra reads as 0.
     */
    public static final String TAB_HEIGHT = "TAB_HEIGHT";
    /**
     * Arrow image width in dp, used to centre the arrow under a tab.
     */
    public static final float ARROW_IN_DPI = 23;
    /**
     * Serves both as the page count and as the number of tabs the screen width is split into. It
     * must match the number of entries in mTitlesAndTexts, because getItem indexes that list by
     * position.
     */
    private static final int NUM_PAGES = 5;
    private Button mSkip;
    private ViewPager mPager;
    private LinearLayout mBulletWrapper;
    private RelativeLayout mContentWrapper;
    private ImageView mArrowView;
    /**
     * One {title, text} pair per page, in page order.
     */
    private List<String[]> mTitlesAndTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_nearby);

        mSkip = (Button) this.findViewById(R.id.btn_ok);
        mPager = (ViewPager) this.findViewById(R.id.pager);
        mBulletWrapper = (LinearLayout) this.findViewById(R.id.bullet_wrapper);
        mContentWrapper = (RelativeLayout) this.findViewById(R.id.content_wrapper);
        mArrowView = (ImageView) this.findViewById(R.id.current_arrow);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int tabHeightInPx = getIntent().getIntExtra(NearbyTutorialActivity.TAB_HEIGHT, 0);
        // Pushes the content below the tab bar, overlapping it by 4 px. With no extra, the top
        // padding becomes -4.
        mContentWrapper.setPadding(0, tabHeightInPx - 4, 0, 0);

        mTitlesAndTexts = new ArrayList<String[]>();
        mTitlesAndTexts.add(
                new String[]{getString(R.string.proximity_filter), getString(R.string.tutorial_proximity)});
        mTitlesAndTexts.add(
                new String[]{getString(R.string.hops_filter), getString(R.string.tutorial_hops)});
        mTitlesAndTexts.add(
                new String[]{getString(R.string.hops_friends_filter), getString(R.string.tutorial_friends_hops)});
        mTitlesAndTexts.add(
                new String[]{getString(R.string.best_of_day_filter), getString(R.string.tutorial_best_per_day)});
        mTitlesAndTexts.add(
                new String[]{getString(R.string.interest_filter), getString(R.string.tutorial_interest)});
        // Must come after the list is filled, since the adapter's getItem reads mTitlesAndTexts.
        PagerAdapter mPagerAdapter = new NearbyTutorialActivity.ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getChildAt gives null for a position past the last bullet. In that case neither
                // the bullets nor the arrow change.
                View view = mBulletWrapper.getChildAt(position);
                if (view != null) {
                    // Every bullet is reset to normal before the selected one is marked, so only
                    // one shows as selected. The casts expect every child to be an ImageButton.
                    for (int x = 0; x < mBulletWrapper.getChildCount(); x++) {
                        View item = mBulletWrapper.getChildAt(x);
                        if (item != null)
                            ((ImageButton) item).setImageDrawable(getResources().getDrawable(R.drawable.oval_normal_item));
                    }
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.oval_selected_item));

                    updateArrowPositionByPosition(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Places the arrow for the first page, because the listener reacts only to page changes.
        updateArrowPositionByPosition(0);
    }

    /**
     * Moves the arrow so its centre sits under the centre of the tab for the given page. For
     * example, with width 1080 px and density 3: the tab is 216, the half tab is 108 and the half
     * arrow is 34.5, so position 2 gives 3*216 - 108 - 34.5 = 505.5.
     */
    private void updateArrowPositionByPosition(int position) {
        int width = GeneralUtil.getScreenWidth(this);

        // The arrow stays as the layout left it, including its visibility, until a width is known.
        if (width <= 0) {
            // width hasn't been calculated yet
            return;
        }

        final float scale = this.getResources().getDisplayMetrics().density;

        // The division is on ints before the float conversion, so 1082 px gives 216, not 216.4.
        float tabWidthInPx = width / NUM_PAGES;
        float tabHalfWidthInPx = tabWidthInPx / 2;
        float arrowHalfWidthInPx = (scale * ARROW_IN_DPI) / 2;

        float arrowDestiny = ((position + 1) * tabWidthInPx) - tabHalfWidthInPx - arrowHalfWidthInPx;
        mArrowView.setX(arrowDestiny);
        mArrowView.setVisibility(View.VISIBLE);
    }

    /**
     * The home (up) item goes through back handling; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    /**
     * Builds each page's fragment on demand from the pair at that position.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String[] current = mTitlesAndTexts.get(position);

            return NearByTutorialFragment.newInstance(current[0], current[1]);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
