/*
 * Gives the user a text box and an OK button for writing a share message. Pressing OK hands the
 * typed text to the OnOkListener and then empties the box. Whenever the dialog is dismissed, the
 * current text is copied into mText, so showing the same instance again lets onViewCreated put the
 * unsent text back into the new view. A listener must be set before OK is pressed.
 */
package com.norvavio.barking.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norvavio.barking.R;

public class FbShareDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "FbShareDialog";

    public static interface OnOkListener {
        public abstract void onOk(FbShareDialog dialog, CharSequence text);
    }

    private OnOkListener mListener;

    private EditText mMessage;

    private Button mShareOk;

    /**
     * Holds the text between showings of this instance. It is null until the first dismissal, or
     * after clearText.
     */
    private CharSequence mText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_fb_share,
                container, false);

        mMessage = (EditText) view.findViewById(R.id.editText_shareMessage);
        mShareOk = (Button) view.findViewById(R.id.button_shareOk);

        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        return view;
    }

    /**
     * This needs the view to have been created, because it writes to mMessage directly.
     */
    public final void clearText() {
        mMessage.setText("");
        mText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mShareOk.setOnClickListener(this);

        if (mText != null) {
            mMessage.setText(mText);
        }
    }

    public void setOkListener(OnOkListener l) {
        mListener = l;
    }

    public static FbShareDialog newInstance() {
        return new FbShareDialog();
    }

    @Override
    public void dismiss() {
        // Both dismiss and onDismiss save the text: dismiss covers explicit calls, and onDismiss
        // also covers back presses and touches outside the dialog.
        mText = mMessage.getText().toString();
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mText = mMessage.getText().toString();
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onOk(this, mMessage.getText().toString());
            // This runs after onOk, so even if the listener dismisses the dialog and the text is
            // saved, the saved copy is wiped and the next showing starts empty.
            clearText();
        } else {
            // Pressing OK with no listener set always ends here.
            throw new NullPointerException("Listener cant be null set one first");
        }
    }

}
