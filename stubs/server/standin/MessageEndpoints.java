/*
 * Part of the server stand-in (see StandInServer): Messages.
 */
package standin;

final class MessageEndpoints
{
    static void register(StandInServer server)
    {
    }
}
