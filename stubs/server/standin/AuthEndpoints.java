/*
 * Part of the server stand-in (see StandInServer): Sign-in: login, choices of login, account, unit and patient, password reset and change.
 */
package standin;

final class AuthEndpoints
{
    static void register(StandInServer server)
    {
    }
}
