package app.fennera.support;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import px.app.fennera.screen.BaseActivity;

/**
 * Time picker dialog Class.
 */
public final class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener
{
    private IntTripleListener listener = null;

    private int timeOffset = 1;

    private FuzzyDate time = null;

    private int spinner = -1;

    private void setListener(IntTripleListener listener)
    {
        this.listener = listener;
    }

    public static <A extends BaseActivity & IntTripleListener> void attachListener(A activity, String tag)
    {
        TimePickerFragment fragment = (TimePickerFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
        {
            // Reattaches the activity as listener after recreation, because a recreated fragment
            // starts with a null listener.
            fragment.setListener(activity);
        }
    }

    @Override
    protected Dialog onCreateDialog()
    {
        // Use the current time as the default values for the picker
        HostActivity activity = getActivity();
        boolean is24Hour = DateFormat.is24HourFormat(activity);

        int minute;

        // The time field is used to store values set on this dialog
        // If this is empty then we set these from the current time

        if (time == null)
        {
            time = FuzzyDate.nowTimeOfDay();
            // With no stored time the picker opens on a whole hour: at 14:37 with offset 1 it
            // shows 15:00.
            minute = 0;
        }
        else
        {
            minute = time.getField(Calendar.MINUTE);
        }

        // The offset is added to restored times as well, while a restored minute is kept as it
        // was. Past midnight the hour wraps round, so 23:xx shows 00.
        int hour = (time.getField(Calendar.HOUR_OF_DAY) + timeOffset) % 24;

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(activity, this, hour, minute, is24Hour);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These values are read back in onRestoreInstanceState, so the dialog survives recreation
        // with the same time and spinner.
        outState.putInt("px.app.fennera.dialog_time_picker_offset", timeOffset);
        outState.putSerializable("px.app.fennera.dialog_time_picker_time", time);
        outState.putInt("px.app.fennera.dialog_time_picker_spinner", spinner);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        timeOffset = savedInstanceState.getInt("px.app.fennera.dialog_time_picker_offset");
        // This may be null when no time was ever set, and onCreateDialog then uses the current
        // time.
        time = (FuzzyDate)savedInstanceState.getSerializable("px.app.fennera.dialog_time_picker_time");
        spinner = savedInstanceState.getInt("px.app.fennera.dialog_time_picker_spinner");
    }

    public void setSpinner(int id)
    {
        spinner = id;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute)
    {
        // listener must have been set through the constructor or attachListener before the user
        // picks a time.
        listener.onValuesChanged(spinner, hour, minute);
    }

    /**
     * The framework recreates fragments through this constructor, which leaves listener null until
     * attachListener runs.
     */
    public TimePickerFragment()
    {
        // Empty
    }

    public TimePickerFragment(IntTripleListener listener)
    {
        this.listener = listener;
    }
}
