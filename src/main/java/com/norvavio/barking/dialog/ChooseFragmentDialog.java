/*
 * Shows a message above a list of options read from a string-array resource, and reports which row
 * the user taps. An instance must come from one of the two newInstance factories. They put the
 * array resource id and either a literal message or a message string resource id into the fragment
 * arguments, and onViewCreated reads them back to fill the views. With a listener set, a tap goes
 * to the listener and the dialog stays open until the listener closes it; with no listener, a tap
 * only dismisses the dialog.
 */
package com.norvavio.barking.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.barking.R;

public class ChooseFragmentDialog extends DialogFragment
        implements AdapterView.OnItemClickListener {

    public static final String TAG = "ChooseFragmentDialog";

    public interface OnListItemClick {

        void onOptionClick(ChooseFragmentDialog dialog, int which);
    }

    private OnListItemClick mListener;

    private ListView mOptions;
    private TextView mText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the dialog window
        // hosts it.
        View view = inflater.inflate(R.layout.fragment_choose_dialog, container,
                false);

        mText = (TextView) view.findViewById(R.id.textView_message);
        mOptions = (ListView) view.findViewById(R.id.listView_options);

        // Must run here, before the dialog's content view is set after onCreateView returns, so
        // that no title bar is shown.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A literal message takes precedence. Each factory stores exactly one of the two message
        // keys, so the else branch reads a valid resource id.
        if (getArguments().containsKey("messageText")) {
            mText.setText(getArguments().getString("messageText"));
        } else {
            mText.setText(getArguments().getInt("messageId"));
        }

        String[] items = getResources().getStringArray(
                getArguments().getInt("arrayResId"));

        // The rows come from the same string array, so a row's position is also the index of that
        // string in the resource.
        mOptions.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.model_simple_list, items));

        mOptions.setOnItemClickListener(this);
    }

    /**
     * The listener lives only in this field and not in the arguments, so the caller must set it on
     * each instance it shows.
     */
    public void setOnOptionClick(OnListItemClick l) {
        mListener = l;
    }

    public static ChooseFragmentDialog newInstance(int optionsId,
            String message) {
        Bundle args = new Bundle();

        args.putInt("arrayResId", optionsId);
        args.putString("messageText", message);

        ChooseFragmentDialog d = new ChooseFragmentDialog();

        d.setArguments(args);

        return d;
    }

    public static ChooseFragmentDialog newInstance(int optionsId,
            int message) {
        Bundle args = new Bundle();

        args.putInt("arrayResId", optionsId);
        args.putInt("messageId", message);

        ChooseFragmentDialog d = new ChooseFragmentDialog();

        d.setArguments(args);

        return d;
    }

    /**
     * Position is zero-based. For an array of two options, tapping the second passes which = 1.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        if (mListener != null) {
            mListener.onOptionClick(this, position);
        } else {
            dismiss();
        }
    }
}
