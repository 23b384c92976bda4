/*
 * Shows a single tutorial card whose title and text come from the TITLE and TEXT intent extras,
 * and closes it with the OK button. Views are bound in onCreate and filled in onPostCreate, once
 * the listener is set.
 */
package com.norvavio.barking.activity.tutorial;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvavio.barking.R;

public class SingleTutorialActivity extends FragmentActivity {
    public static final String TITLE = "TITLE";
    public static final String TEXT = "TEXT";
    private Button mOk;
    private TextView mTitle;
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_single);

        mOk = (Button) this.findViewById(R.id.btn_ok);
        mTitle = (TextView) this.findViewById(R.id.tutorial_title);
        mText = (TextView) this.findViewById(R.id.tutorial_text);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleTutorialActivity.this.finish();
            }
        });

        // With no extras at all, both views keep their layout content and stay visible. When
        // extras exist, each missing key hides its own view.
        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().containsKey(TITLE)) {
                mTitle.setText(getIntent().getExtras().getString(TITLE));
            } else {
                mTitle.setVisibility(View.GONE);
            }

            if (getIntent().getExtras().containsKey(TEXT)) {
                mText.setText(getIntent().getExtras().getString(TEXT));
            } else {
                mText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
        // The up item is handled as back; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            val = super.onOptionsItemSelected(item);
        }
        return val;
    }
}
