/*
 * Shows a progress dialog held in a fragment and looked up by its fragment tag. showOrUpdate
 * either creates and shows a new fragment or pushes a new message into the one already under that
 * tag. The message lives in a field so that onCreateDialog, a later setMessage and the saved
 * instance state all use the same text, stored under one bundle key.
 */
package app.fennera.support;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public final class ProgressDialogFragment extends BaseDialogFragment {

  String message = null;

  private ProgressDialogFragment(String message) {
    this.message = message;
  }

  public ProgressDialogFragment() {
  }

  private void setMessage(String message) {
    this.message = message;
    // The dialog may not exist yet; the field update above still lets onCreateDialog pick up the
    // newest message.
    ProgressDialog dialog = (ProgressDialog)getDialog();
    if (dialog != null) {
      dialog.setMessage(message);
    }
  }

  @Override
  protected Dialog onCreateDialog() {
    ProgressDialog progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(message);

    return progressDialog;
  }

  public static void showOrUpdate(FragmentManager fm, String tag,
    String message) {
    ProgressDialogFragment fragment
      = (ProgressDialogFragment)fm.findFragmentByTag(tag);
    // A tag with no fragment means nothing is showing, so a new fragment is built; otherwise only
    // its text changes.
    if (fragment == null) {
      fragment = new ProgressDialogFragment(message);
      fragment.show(fm, tag);
    }
    else {
      fragment.setMessage(message);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    bundle.putString("px.app.fennera.dialog_progress_message", message);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    message = savedInstanceState.getString("px.app.fennera.dialog_progress_message");
  }

}
