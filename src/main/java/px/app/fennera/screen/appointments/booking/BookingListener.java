package px.app.fennera.screen.appointments.booking;

import app.fennera.support.IntTripleListener;

/**
 * Interface for classes that listen to the booking filter: its spinners and its time fields.
 */
public interface BookingListener extends IntTripleListener
{
  /**
   * Reports the value chosen in the filter spinner with the given id, or null for none.
   */
  public void onFilterValueSelected(int spinnerId, String value);
}
