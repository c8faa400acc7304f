/*
 * Part of the server stand-in (see StandInServer): Health data.
 */
package standin;

final class NumericEndpoints
{
    static void register(StandInServer server)
    {
    }
}
