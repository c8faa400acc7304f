/*
 * Part of the server stand-in (see StandInServer): Prescriptions and pharmacies.
 */
package standin;

final class PrescriptionEndpoints
{
    static void register(StandInServer server)
    {
    }
}
