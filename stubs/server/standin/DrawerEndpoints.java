/*
 * Part of the server stand-in (see StandInServer): Home, update details and overview.
 */
package standin;

import org.w3c.dom.Element;

final class DrawerEndpoints
{
    static void register(StandInServer server)
    {
    }


    /** Adds the home screen's data of the session's patient to a LoginResponse. */
    static void addHomeData(Request request, Element loginResponse)
    {
    }
}
