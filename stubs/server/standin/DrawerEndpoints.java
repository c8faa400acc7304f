/*
 * Part of the server stand-in (see StandInServer): Home, update details and overview.
 */
package standin;

final class DrawerEndpoints
{
    static void register(StandInServer server)
    {
    }
}
