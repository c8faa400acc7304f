/*
 * Shows a DatePickerDialog that starts on a selected FuzzyDate, limits choices to a start and end
 * date, hides the calendar view and reports the pick to an OnDateSetListener. The three dates go
 * into the saved-instance bundle and come back on restore, so onCreateDialog can rebuild the
 * dialog after the fragment is recreated. The listener is not saved, so the host activity calls
 * attachListener with the fragment's tag to connect it again.
 */
package app.fennera.support;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

import px.app.fennera.screen.BaseActivity;

public final class DatePickerFragment extends BaseDialogFragment {
    /**
     * Not kept in the saved state; after recreation it is set only through attachListener.
     */
    private DatePickerDialog.OnDateSetListener listener = null;
    private FuzzyDate selectedDate = null;
    private FuzzyDate startDate = null;
    private FuzzyDate endDate = null;
    /**
     * Passed to DatePicker.setTag, so the listener can read it from the DatePicker it receives.
     */
    private Object viewTag = null;

    private void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * Finds the fragment shown under dialogName and makes the activity its listener. It does
     * nothing when no fragment has that tag. The activity type must be both a BaseActivity and an
     * OnDateSetListener.
     */
    public static <A extends BaseActivity & DatePickerDialog.OnDateSetListener> void attachListener(A activity, String dialogName) {
        DatePickerFragment datePicker = (DatePickerFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogName);
        if (datePicker != null) {
            datePicker.setListener(activity);
        }
    }

    @Override
    protected Dialog onCreateDialog() {
        // Calendar.MONTH is zero-based, which matches the month argument DatePickerDialog expects.
        int selectedYear = this.selectedDate.getField(Calendar.YEAR);
        int selectedMonthOfYear = this.selectedDate.getField(Calendar.MONTH);
        int selectedDayOfMonth = this.selectedDate.getField(Calendar.DAY_OF_MONTH);
        // Both bounds are epoch milliseconds, the unit setMinDate and setMaxDate take.
        long fromTimestamp = this.startDate.getTimeMillis();
        long toTimestamp = this.endDate.getTimeMillis();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this.listener, selectedYear, selectedMonthOfYear, selectedDayOfMonth);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(fromTimestamp);
        datePicker.setMaxDate(toTimestamp);
        datePicker.setTag(this.viewTag);
        datePicker.setCalendarViewShown(false);
        return datePickerDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // These keys must match the ones onRestoreInstanceState reads, or the dates come back
        // null.
        instanceState.putSerializable("px.app.fennera.dialog_date_picker_selected_date", this.selectedDate);
        instanceState.putSerializable("px.app.fennera.dialog_date_picker_start_date", this.startDate);
        instanceState.putSerializable("px.app.fennera.dialog_date_picker_end_date", this.endDate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        this.selectedDate = (FuzzyDate) instanceState.getSerializable("px.app.fennera.dialog_date_picker_selected_date");
        this.startDate = (FuzzyDate) instanceState.getSerializable("px.app.fennera.dialog_date_picker_start_date");
        this.endDate = (FuzzyDate) instanceState.getSerializable("px.app.fennera.dialog_date_picker_end_date");
    }

    /**
     * Lets the framework recreate the fragment, with the dates then filled in from the restored
     * bundle.
     */
    public DatePickerFragment() {
    }

    /**
     * Only selectedDate goes through FuzzyDate.toDateType; the bounds are stored as given.
     */
    public DatePickerFragment(FuzzyDate selectedDate, DatePickerDialog.OnDateSetListener listener, FuzzyDate startDate, FuzzyDate endDate) {
        this.listener = listener;
        this.selectedDate = FuzzyDate.toDateType(selectedDate);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public DatePickerFragment(FuzzyDate selectedDate, DatePickerDialog.OnDateSetListener listener, FuzzyDate startDate, FuzzyDate endDate, Object viewTag) {
        this(selectedDate, listener, startDate, endDate);
        this.viewTag = viewTag;
    }
}
