/*
 * Part of the server stand-in (see StandInServer): what one signed-in app session has chosen.
 */
package standin;

import org.w3c.dom.Element;

public final class Session
{
    final String id;
    /** The account that logged in. */
    public Element account;
    /** The unit the session acts at; null until sign-in has chosen one. */
    public Element unit;
    /** The patient the session acts for; null until sign-in has chosen one. */
    public Element patient;
    /** The e-mail address the login gave when several accounts share it; null once one is chosen. */
    public String email;
    /** The sign-in before this one, as home data reports it; null until the first home data records this one. */
    public String previousLogon;


    Session(String id, Element account)
    {
        this.id = id;
        this.account = account;
    }
}
