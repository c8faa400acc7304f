/*
 * Shows a title and a message in an alert dialog built from the dialog_long_text layout, with any
 * links in the message clickable.
 */
package app.fennera.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import px.app.fennera.R;

public final class TextDialogFragment extends BaseAlertFragment {
    /**
     * Used when the dialog is made anew for a recreated activity.
     */
    public TextDialogFragment() {
    }

    /**
     * title and message are fields inherited from BaseAlertFragment, and onCreateDialog reads them
     * later.
     */
    public TextDialogFragment(CharSequence title, CharSequence message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.title);
        // Inflated with a null parent because AlertDialog.Builder.setView attaches the view
        // itself.
        View rootView = layoutInflater.inflate(R.layout.dialog_long_text, null);
        TextView textView = rootView.findViewById(R.id.dialog_text);
        textView.setText(this.message);
        // Without LinkMovementMethod, link spans in the message would show but would not respond
        // to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(rootView);
        return builder.create();
    }
}
