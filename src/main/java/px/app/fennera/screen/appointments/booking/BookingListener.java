package px.app.fennera.screen.appointments.booking;

import app.fennera.support.IntTripleListener;

/**
 * Interface for classes that listen to the result of requesting booking of some appointment choice.
 */
public interface BookingListener extends IntTripleListener
{
  /**
   * Reports a failed booking for the given event key, with its error message.
   */
  public void onBookingFailed(int eventKey, String errorMessage);
}
