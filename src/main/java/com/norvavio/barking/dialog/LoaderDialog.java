/*
 * Shows a progress-style dialog whose layout, cancel behaviour and optional style are chosen
 * through Builder. The Builder writes these choices into a Bundle, and build attaches that Bundle
 * as the arguments of a new LoaderDialog. onCreate applies the style if one was given.
 * onCreateView then sets the cancel flags, makes the window background transparent when no style
 * was given, and inflates the chosen layout. By default it uses R.layout.fragment_dialog_load and
 * cannot be dismissed.
 */
package com.norvavio.barking.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvavio.barking.R;

public class LoaderDialog extends DialogFragment {

    public static final String TAG = "LoaderDialog";

    public static class Builder {

        private final Bundle mArgs = new Bundle();

        /**
         * The defaults are written first, so layout and canDismiss are always present and only
         * style may be missing.
         */
        public Builder() {
            mArgs.putInt("layout", R.layout.fragment_dialog_load);
            mArgs.putBoolean("canDismiss", false);
        }

        public Builder layout(int layoutResId) {
            mArgs.putInt("layout", layoutResId);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mArgs.putBoolean("canDismiss", cancelable);
            return this;
        }

        public Builder setStyle(int style) {
            mArgs.putInt("style", style);
            return this;
        }

        public LoaderDialog build() {
            LoaderDialog d = new LoaderDialog();
            d.setArguments(mArgs);

            return d;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey("style")) {
            // The style must be set in onCreate, before the dialog itself is created.
            setStyle(STYLE_NORMAL, getArguments().getInt("style"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The single canDismiss flag controls both the back button and touches outside the dialog.
        getDialog().setCancelable(getArguments().getBoolean("canDismiss"));
        getDialog().setCanceledOnTouchOutside(
                getArguments().getBoolean("canDismiss"));
        // Only the default, unstyled loader has its window background cleared, so only the
        // inflated layout is visible.
        if (!getArguments().containsKey("style")) {
            getDialog().getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }

        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        return inflater.inflate(getArguments().getInt("layout"), container,
                false);
    }
}
