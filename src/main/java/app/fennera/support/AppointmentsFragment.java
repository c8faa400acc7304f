package app.fennera.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import px.app.fennera.R;
import px.app.fennera.screen.appointments.booking.PxBookAppointmentActivity;
import px.app.fennera.screen.drawer.DrawerFragment;

/**
 * Lists the patient's future appointments, which the drawer activity loads and keeps in
 * AppContext. Tapping one asks to cancel it; the menu opens booking.
 */
public final class AppointmentsFragment extends DrawerFragment implements RefreshListener
{
    private View progressView = null;
    private ListView listView = null;


    /**
     * A null reply means the appointments are still loading.
     */
    private void showAppointments(ResponseData reply)
    {
        if (reply == null)
        {
            refresh();
            return;
        }
        final ItemList<AppointmentSlot> appointments = AppointmentSlot.fromList(reply.getChildrenByTag("Appointment"));
        listView.setAdapter(new ArrayAdapter<AppointmentSlot>(getActivity(), android.R.layout.simple_list_item_2,
            android.R.id.text1, appointments)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = super.getView(position, convertView, parent);
                AppointmentSlot appointment = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(appointment.getDateTimeText());
                ((TextView) row.findViewById(android.R.id.text2)).setText(appointment.getClinician());
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                getDrawerActivity().showCancelDialog(appointments.get(position));
            }
        });
        // Setting the adapter shows the list or, when it is empty, the empty view.
        progressView.setVisibility(View.GONE);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        progressView = findFragmentView(R.id.appointments_progress);
        listView = findFragmentView(R.id.appointments_list);
        listView.setEmptyView(findFragmentView(R.id.appointments_empty));
        getDrawerActivity().addRefreshListener(this);
        showAppointments(AppContext.getInstance().getAppointments());
    }


    @Override
    public void onPause()
    {
        super.onPause();
        getDrawerActivity().removeRefreshListener(this);
    }


    /**
     * Shows the loading view; the drawer activity sends the request.
     */
    @Override
    public void refresh()
    {
        listView.setVisibility(View.GONE);
        findFragmentView(R.id.appointments_empty).setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onDataRefreshed(ResponseData reply)
    {
        showAppointments(reply);
    }


    /**
     * Booking starts from a fresh slot list, so slots booked since the last visit are gone.
     */
    @Override
    public boolean onMenuItemSelected(int itemId)
    {
        if (itemId == R.id.action_book_appointment)
        {
            AppContext.getInstance().setSlots(null);
            startActivity(new Intent(getActivity(), PxBookAppointmentActivity.class));
            return true;
        }
        return false;
    }


    @Override
    public int getMenuResId()
    {
        return R.menu.appointments_fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_appointments, container, false);
    }
}
