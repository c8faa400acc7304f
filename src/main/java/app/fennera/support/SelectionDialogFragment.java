/*
 * Shows a titled list of choices in an AlertDialog and reports either the pick or a cancel to a
 * MessageFormatter listener, along with the dialog tag. Title, options and selectedIndex are saved
 * to and restored from the instance-state bundle, but the listener is not. After recreation, the
 * hosting activity must call attach to rebind the listener before a click or cancel arrives.
 */
package app.fennera.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Collection;

import px.app.fennera.screen.BaseActivity;

final public class SelectionDialogFragment extends BaseDialogFragment
		implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private CharSequence title = null;
	private CharSequence options[] = null;
	private MessageFormatter listener = null;
	/**
	 * -1 shows a plain item list; 0 or more shows single-choice items with that row checked.
	 */
	private int selectedIndex = -1;
	
	
	/*
	 * CTOR
	 */
	
	public SelectionDialogFragment() {
	}
	
	
	/*
	 * CTORS (EXPOSED)
	 */
	
	public SelectionDialogFragment(CharSequence title, Collection<? extends CharSequence> options, MessageFormatter listener) {
		// Copies the collection into an array in its iteration order, so 'which' in onClick
		// indexes that order.
		this(title, options.toArray(new CharSequence[]{}), listener);
	}
	
	public SelectionDialogFragment(CharSequence title, Collection<? extends CharSequence> options,
			MessageFormatter listener, int selectedIndex) {
		this(title, options.toArray(new CharSequence[]{}), listener, selectedIndex);
	}
	
	public SelectionDialogFragment(CharSequence title, CharSequence options[],
			MessageFormatter listener) {
		this(title, options, listener, -1);
	}
	
	public SelectionDialogFragment(CharSequence title, CharSequence options[],
			MessageFormatter listener, int selectedIndex) {
		
		this.title = title;
		this.options = options;
		this.listener = listener;
		this.selectedIndex = selectedIndex;
	}
	
	
	/*
	 * LISTENER
	 */

	@Override
	public void onCancel(DialogInterface dialog) {
		this.listener.onSelectionCancelled(this.getDialogTag());
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Dismisses first, then hands over the full option array and the clicked position, leaving
		// the lookup to the listener.
		dialog.dismiss();
		listener.onItemSelected(this.options, which, this.getDialogTag());
	}
	
	
	/*
	 * IMPLEMENTATION
	 */
	
	private void setListener(MessageFormatter listener) {
		this.listener = listener;
	}
	
	/**
	 * Looks up the fragment under tag in the activity's fragment manager and, if it exists, makes
	 * the activity its listener. A missing fragment is ignored.
	 */
	public static <A extends BaseActivity & MessageFormatter> void attach(A activity, String tag) {
		
		SelectionDialogFragment fragment = (SelectionDialogFragment) activity
				.getSupportFragmentManager().findFragmentByTag(tag);
		
		if (fragment != null) {
			fragment.setListener(activity);
		}
	}
	

	@Override
	protected Dialog onCreateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		
		builder.setTitle(title);
		
		if (this.selectedIndex > -1)
			builder.setSingleChoiceItems(options, this.selectedIndex, this);
		else
			builder.setItems(options, this);
		
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		
		state.putCharSequence("px.app.fennera.dialog_selection_title", title);
		state.putCharSequenceArray("px.app.fennera.dialog_selection_options", options);
		state.putInt("px.app.fennera.dialog_selection_index", selectedIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		
		this.title = state.getCharSequence("px.app.fennera.dialog_selection_title");
		this.options = state.getCharSequenceArray("px.app.fennera.dialog_selection_options");
		this.selectedIndex = state.getInt("px.app.fennera.dialog_selection_index");
	}
}
