/*
 * Part of the server stand-in (see StandInServer): Test results.
 */
package standin;

final class ResultEndpoints
{
    static void register(StandInServer server)
    {
    }
}
