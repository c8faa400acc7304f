/*
 * Part of the server stand-in (see StandInServer): Appointments and booking.
 */
package standin;

final class AppointmentEndpoints
{
    static void register(StandInServer server)
    {
    }
}
