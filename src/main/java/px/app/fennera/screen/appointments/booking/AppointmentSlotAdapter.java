/*
 * Turns each appointment slot into one text row: the start time as 24-hour hours and minutes, a
 * dash, then the clinician name. The same slot list goes to the superclass and is kept for
 * getView, so the row count and the row contents come from one list.
 */
package px.app.fennera.screen.appointments.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import px.app.fennera.R;

import app.fennera.support.ItemList;

public final class AppointmentSlotAdapter extends ArrayAdapter<AppointmentSlot>
{
  /**
   * Shared by every adapter instance; HH gives 24-hour hours, so a 2:05 pm start shows as 14:05.
   */
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

  private Context context = null;
  private ItemList<AppointmentSlot> slots = null;



  //=================================================================
  //Constructors

  public AppointmentSlotAdapter(Context context, ItemList<AppointmentSlot> slots)
  {
    super(context, R.layout.list_item_appointment_slot, slots);
    this.context = context;
    this.slots = slots;
  }



  //=================================================================
  //Override methods

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A recycled row from the list is reused as it is; only a null one is inflated.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView =
        inflater.inflate(R.layout.list_item_appointment_slot, parent, false);
    }
    TextView text = convertView.findViewById(R.id.list_item_appointment_slot_text);
    AppointmentSlot slot = slots.get(position);
    // The clinician name is only set through setClinicianName or a parcel; if it is still null,
    // string concatenation gives e.g. "09:30 - null".
    String timeText = slot.getStartDateTime().formatWith(timeFormat) + " - " + slot.getClinicianName();
    text.setText(timeText);
    return convertView;
  }
}
