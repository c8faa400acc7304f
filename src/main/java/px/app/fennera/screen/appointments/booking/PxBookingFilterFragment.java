/*
 * Contents of the booking screen's filter drawer: two spinners, for clinician and slot type,
 * filled from AppContext's sets plus a blank entry, and two time fields. Changes are not kept
 * here. Spinner choices and clear-button presses go to the hosting activity through
 * BookingListener, which holds the filter values. populate reads those values back from the
 * activity to show them. The listener is taken in onAttach and dropped in onDetach, and the
 * spinner listeners are attached in onResume.
 */
package px.app.fennera.screen.appointments.booking;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashSet;

import px.app.fennera.R;
import px.app.fennera.screen.BaseFragment;

import app.fennera.support.AppContext;
import app.fennera.support.FuzzyDate;
import app.fennera.support.HostActivity;
import app.fennera.support.ItemList;
import app.fennera.support.TppLog;

public final class PxBookingFilterFragment extends BaseFragment
{
    private BookingListener listener = null;


    /**
     * The blank entry is added to the given set itself, and the list is sorted ignoring case.
     */
    private ItemList<String> createSortedOptions(HashSet<String> options)
    {
        options.add("");    // Blank option allows people to deselect a value.
        ItemList<String> sortedOptions = new ItemList<>(options);
        sortedOptions.sortAndReverse(String.CASE_INSENSITIVE_ORDER, false);
        return sortedOptions;
    }


    /**
     * A null set gives a spinner holding only the blank entry.
     */
    private void setupSpinner(int spinnerId, HashSet<String> options)
    {
        if (options == null)
        {
            options = new HashSet<>();
        }
        ItemList<String> optionList = createSortedOptions(options);
        Spinner spinner = findFragmentView(spinnerId);
        bindAdapter(optionList, spinner);
    }


    /**
     * The selection listener is taken off while the new adapter is set and then put back
     * unchanged.
     */
    private void bindAdapter(ItemList<String> list, Spinner spinner)
    {
        AdapterView.OnItemSelectedListener previousListener = detachListener(spinner);
        HostActivity activity = getActivity();
        ArrayAdapter<String> adapter =
            new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(previousListener);
    }


    private AdapterView.OnItemSelectedListener detachListener(Spinner spinner)
    {
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        return listener;
    }


    /**
     * Each null value is skipped, so its field or spinner keeps what it showed.
     */
    private void applyFilter(FuzzyDate start, FuzzyDate end, String clinician, String type)
    {
        if (start != null)
        {
            setDateText(R.id.start_time, start);
        }
        if (end != null)
        {
            setDateText(R.id.end_time, end);
        }
        if (clinician != null)
        {
            selectSpinnerValue(R.id.spinner_clinician, clinician);
        }
        if (type != null)
        {
            selectSpinnerValue(R.id.spinner_type, type);
        }
    }


    /**
     * Selects the first entry equal to value; with no match, the current selection stays. An empty
     * value selects the blank entry.
     */
    private void selectSpinnerValue(int id, String value)
    {
        Spinner spinner = findFragmentView(id);
        int n = spinner.getAdapter().getCount();
        for (int i = 0; i < n; i++)
        {
            if (value.equals(spinner.getAdapter().getItem(i)))
            {
                spinner.setSelection(i);
                break;
            }
        }
    }


    /**
     * Shows the date through its toString, as setDateOnView does.
     */
    private void setDateText(int id, FuzzyDate date)
    {
        EditText editText = findFragmentView(id);
        editText.setText(date.toString());
    }


    /**
     * One listener serves both spinners and tells them apart by the spinner's id. Nothing selected
     * is reported as null, which the activity treats the same as no filter.
     */
    public void attachListeners()
    {
        Spinner clinicianSpinner = findFragmentView(R.id.spinner_clinician);
        Spinner typeSpinner = findFragmentView(R.id.spinner_type);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                int spinnerId = adapterView.getId();
                String selected = (String) adapterView.getItemAtPosition(position);
                PxBookingFilterFragment.this.listener.onFilterValueSelected(spinnerId, selected);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                int spinnerId = adapterView.getId();
                PxBookingFilterFragment.this.listener.onFilterValueSelected(spinnerId, null);
            }
        };
        clinicianSpinner.setOnItemSelectedListener(listener);
        typeSpinner.setOnItemSelectedListener(listener);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        attachListeners();
    }


    /**
     * Maps each clear button to its time field and reports -1, -1, which the listener turns into a
     * removed bound; any other id is only reported.
     */
    public void onClearClicked(int id)
    {
        int timeFieldId;
        switch (id)
        {
            case R.id.btn_clear_start:
                timeFieldId = R.id.start_time;
                break;
            case R.id.btn_clear_end:
                timeFieldId = R.id.end_time;
                break;
            default:
                TppLog.reportUnexpectedAction();
                return;
        }
        listener.onValuesChanged(timeFieldId, -1, -1);
    }


    public void populate(PxBookAppointmentActivity activity)
    {
        AppContext context = AppContext.getInstance();
        HashSet<String> clinicians = context.getClinicians();
        HashSet<String> types = context.getSlotTypes();
        setClinicians(clinicians);
        setTypes(types);
        applyFilter(activity.getFilterStart(), activity.getFilterEnd(),
                    activity.getFilterClinician(), activity.getFilterType());
    }


    public void setClinicians(HashSet<String> clinicians)
    {
        setupSpinner(R.id.spinner_clinician, clinicians);
    }


    public void setTypes(HashSet<String> types)
    {
        setupSpinner(R.id.spinner_type, types);
    }


    /**
     * Does nothing once the fragment is no longer added; a null date empties the field.
     */
    public void setDateOnView(TextView view, FuzzyDate date)
    {
        if (!isAdded())
        {
            return;
        }
        if (date == null)
        {
            view.setText(null);
        }
        else
        {
            view.setText(date.toString());
        }
    }


    /**
     * The hosting activity must implement BookingListener, or attaching throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (BookingListener) activity;
        }
        catch (ClassCastException x)
        {
            throw new ClassCastException(activity.toString() + " must implement PxFilterFragmentListenerI");
        }
    }


    /**
     * Dropping the listener here means it does not keep a reference to the old activity after
     * detach.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_booking_filter, container, false);
    }
}
