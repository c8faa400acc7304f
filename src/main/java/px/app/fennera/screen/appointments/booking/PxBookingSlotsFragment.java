/*
 * Shows the bookable slots inside the booking activity and hands a tapped slot to that activity to
 * confirm. onAttach stores the activity and onDetach clears it, so a tap while detached is
 * ignored. onActivityCreated takes the root view as the list and sets its empty message, so
 * showSlots works only after that point; before it, slotList is null.
 */
package px.app.fennera.screen.appointments.booking;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import px.app.fennera.R;
import px.app.fennera.screen.BaseFragment;

import app.fennera.support.ItemList;

public final class PxBookingSlotsFragment extends BaseFragment
{
  private PxBookAppointmentActivity activity = null;
  private ListView slotList = null;



  //=================================================================
  //Public methods

  /**
   * Display the given list of appointment slots.
   */
  public void showSlots(final ItemList<AppointmentSlot> slots)
  {
    slotList.setAdapter(new AppointmentSlotAdapter(getContext(), slots));
    slotList.setOnItemClickListener(new OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The click position indexes the same list the adapter was built from, so it picks the
        // tapped slot.
        onSlotSelected(slots.get(position));
      }
    });
  }

  /**
   * Called when the given slot is clicked.
   */
  public void onSlotSelected(AppointmentSlot slot)
  {
    if (activity != null)
      activity.confirmSlot(slot);
  }

  /**
   * Return the activity's "next week" button, which lies outside this fragment's list.
   */
  public View getNextButton()
  {
    return findFragmentView(R.id.btn_next);
  }



  //=================================================================
  //Override methods

  @Override
  public void onActivityCreated(Bundle savedState)
  {
    super.onActivityCreated(savedState);
    // The layout from onCreateView must have a ListView at its root, or this cast throws.
    slotList = (ListView) getView();
    TextView emptyView = new TextView(activity);
    emptyView.setGravity(Gravity.CENTER);
    emptyView.setText(getString(R.string.empty_slots));
    // An empty view must be in the view hierarchy to show, so it is also added to the activity's
    // content view. The list then shows it only while it has no rows.
    slotList.setEmptyView(emptyView);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(emptyView);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // This cast throws ClassCastException if the fragment is attached to any other activity.
    this.activity = (PxBookAppointmentActivity) activity;
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_booking_slots, container, false);
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    activity = null;
  }
}
