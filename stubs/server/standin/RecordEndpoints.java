/*
 * Part of the server stand-in (see StandInServer): Patient record.
 */
package standin;

final class RecordEndpoints
{
    static void register(StandInServer server)
    {
    }
}
