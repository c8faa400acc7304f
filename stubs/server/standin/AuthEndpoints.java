/*
 * Part of the server stand-in (see StandInServer): Sign-in: login, choices of login, account, unit and patient, password reset and change.
 *
 * Data (section "Sign-in" of data.xml): Unit and Patient elements by UniqueId, and Account elements
 * (Username, Password, Email, optional ForcePasswordChange="true" or Locked="true") holding either
 * Access children (Unit, Patient: a patient the account may act for at a unit) or LoginOption
 * children (Username of another account the login may continue as).
 */
package standin;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

final class AuthEndpoints
{
    static void register(StandInServer server)
    {
        server.register("login", AuthEndpoints::login);
        server.register("choose_login", AuthEndpoints::chooseLogin);
        server.register("logout", AuthEndpoints::logout);
        server.register("choose_credentials", AuthEndpoints::chooseCredentials);
        server.register("choose_unit", AuthEndpoints::chooseUnit);
        server.register("choose_patient", AuthEndpoints::choosePatient);
        server.register("reset_password", AuthEndpoints::resetPassword);
        server.register("change_password", AuthEndpoints::changePassword);
    }


    /**
     * username (or an e-mail address several accounts share) and password. Starts a session and
     * answers ChooseLogin, ForcePasswordChangeResponse or LoginResponse; a wrong password an Error,
     * a locked account a UserPrompt.
     */
    private static Element login(Request request) throws Exception
    {
        String name = request.get("username");
        String password = request.get("password");
        Element account = Request.find(request.server.data(), "Account", "Username", name);
        boolean known = account != null
                ? account.getAttribute("Password").equals(password)
                : Request.find(accounts(request, name), "Password", password) != null;
        if (!known)
        {
            return request.error("The username or password is incorrect.");
        }
        if (account != null && account.getAttribute("Locked").equals("true"))
        {
            Element reply = request.reply("UserPrompt");
            Request.add(reply, "ShortText", "Account locked");
            Request.add(reply, "Message", "This account is locked. Please contact your practice.");
            return reply;
        }
        Session session = request.startSession(account);
        if (account == null)
        {
            session.email = name;
        }
        else if (!Request.children(account, "LoginOption").isEmpty())
        {
            Element reply = request.reply("ChooseLogin");
            for (Element option : Request.children(account, "LoginOption"))
            {
                Request.copy(reply, option);
            }
            return reply;
        }
        return loginResponse(request);
    }


    /** chooseLoginUsername: one of the LoginOptions the session's login offered. */
    private static Element chooseLogin(Request request) throws Exception
    {
        Session session = signedIn(request);
        String name = request.get("chooseLoginUsername");
        if (Request.find(session.account, "LoginOption", "Username", name) == null)
        {
            return request.error("That login is not available.");
        }
        session.account = Request.find(request.server.data(), "Account", "Username", name);
        return loginResponse(request);
    }


    /** Ends the session (LoggedOut); without one the app is already logged out. */
    private static Element logout(Request request) throws Exception
    {
        if (request.session() == null)
        {
            return request.reply("LogoutResponse");
        }
        request.endSession();
        return request.reply("LoggedOut");
    }


    /**
     * Without parameters: the next step of sign-in (ChooseUsername, SelectUnit, SelectPatient or,
     * once the session has a patient, LoginResponse). With ChosenUsername and Password: the choice
     * among the accounts of the login's e-mail address.
     */
    private static Element chooseCredentials(Request request) throws Exception
    {
        Session session = request.session();
        if (session == null)
        {
            return request.reply("LoggedOut");
        }
        if (request.form.containsKey("ChosenUsername"))
        {
            Element account = Request.find(accounts(request, session.email), "Username", request.get("ChosenUsername"));
            if (account == null || !account.getAttribute("Password").equals(request.get("Password")))
            {
                return chooseUsername(request, "The username or password is incorrect.");
            }
            session.account = account;
            session.email = null;
            return loginResponse(request);
        }
        settle(session, request);
        if (session.account == null)
        {
            return chooseUsername(request, null);
        }
        if (session.unit == null)
        {
            return selectUnit(request, null);
        }
        if (session.patient == null)
        {
            return selectPatient(request, null);
        }
        return loginResponse(request);
    }


    /** UnitId: one of the account's units. */
    private static Element chooseUnit(Request request) throws Exception
    {
        Session session = signedIn(request);
        Element unit = Request.find(units(session, request), "UniqueId", request.get("UnitId"));
        if (unit == null)
        {
            return selectUnit(request, "Please choose one of the units listed.");
        }
        session.unit = unit;
        session.patient = null;
        return loginResponse(request);
    }


    /** PatientId: one of the patients the account may act for at the chosen unit. */
    private static Element choosePatient(Request request) throws Exception
    {
        Session session = signedIn(request);
        Element patient = Request.find(patients(session, request), "UniqueId", request.get("PatientId"));
        if (patient == null)
        {
            return selectPatient(request, "Please choose one of the patients listed.");
        }
        session.patient = patient;
        return loginResponse(request);
    }


    /** username and email must name the same account. */
    private static Element resetPassword(Request request) throws Exception
    {
        Element account = Request.find(request.server.data(), "Account", "Username", request.get("username"));
        Element reply = request.reply("ResetPasswordResponse");
        if (account == null || !account.getAttribute("Email").equalsIgnoreCase(request.get("email")))
        {
            Request.add(reply, "Error", "No account has that username and e-mail address.");
        }
        else
        {
            Request.add(reply, "Success", "A new password has been sent to " + request.get("email") + ".");
        }
        return reply;
    }


    /** oldPassword, newPassword, newPassword2: replaces the account's password. */
    private static Element changePassword(Request request) throws Exception
    {
        Element account = signedIn(request).account;
        String password = request.get("newPassword");
        String error = !account.getAttribute("Password").equals(request.get("oldPassword"))
                ? "The current password is incorrect."
                : !password.equals(request.get("newPassword2")) ? "The new passwords do not match." : null;
        Element reply = request.reply("ChangePasswordResponse");
        Request.add(reply, "Success", String.valueOf(error == null));
        if (error != null)
        {
            Request.add(reply, "Error", error);
            return reply;
        }
        account.setAttribute("Password", password);
        account.removeAttribute("ForcePasswordChange");
        return reply;
    }


    /**
     * The reply to a successful sign-in step: a forced password change, or a LoginResponse, which
     * carries the home data once the session has a patient.
     */
    private static Element loginResponse(Request request) throws Exception
    {
        Session session = request.session();
        if (session.account != null && session.account.getAttribute("ForcePasswordChange").equals("true"))
        {
            return request.reply("ForcePasswordChangeResponse");
        }
        settle(session, request);
        Element reply = request.reply("LoginResponse");
        if (session.patient != null)
        {
            DrawerEndpoints.addHomeData(request, reply);
        }
        return reply;
    }


    /** Makes the choices of unit and patient that have a single option. */
    private static void settle(Session session, Request request)
    {
        if (session.account == null)
        {
            return;
        }
        List<Element> units = units(session, request);
        if (session.unit == null && units.size() == 1)
        {
            session.unit = units.get(0);
        }
        List<Element> patients = patients(session, request);
        if (session.patient == null && patients.size() == 1)
        {
            session.patient = patients.get(0);
        }
    }


    private static Element chooseUsername(Request request, String error) throws Exception
    {
        Element reply = request.reply("ChooseUsername");
        if (error != null)
        {
            Request.add(reply, "Error", error);
        }
        for (Element account : accounts(request, request.session().email))
        {
            Request.add(reply, "Username", account.getAttribute("Username"));
        }
        return reply;
    }


    private static Element selectUnit(Request request, String error) throws Exception
    {
        return choice(request, "SelectUnit", error, units(request.session(), request), "UniqueId", "Name", "TypeDesc");
    }


    private static Element selectPatient(Request request, String error) throws Exception
    {
        return choice(request, "SelectPatient", error, patients(request.session(), request), "UniqueId", "Name");
    }


    /** A reply listing the options (their tag, only the given attributes), after an Error if refused. */
    private static Element choice(Request request, String tag, String error, List<Element> options, String... attributes)
            throws Exception
    {
        Element reply = request.reply(tag);
        if (error != null)
        {
            Request.add(reply, "Error", error);
        }
        for (Element option : options)
        {
            Element item = Request.add(reply, option.getTagName());
            for (String attribute : attributes)
            {
                item.setAttribute(attribute, option.getAttribute(attribute));
            }
        }
        return reply;
    }


    /** The session, which must have an account; otherwise the reply is LoggedOut. */
    private static Session signedIn(Request request)
    {
        Session session = request.session();
        if (session == null || session.account == null)
        {
            throw new Request.NotLoggedIn();
        }
        return session;
    }


    /** The accounts with the e-mail address. */
    private static List<Element> accounts(Request request, String email)
    {
        List<Element> found = new ArrayList<>();
        for (Element account : Request.children(request.server.data(), "Account"))
        {
            if (account.getAttribute("Email").equals(email))
            {
                found.add(account);
            }
        }
        return found;
    }


    /** The units of the session's account, in the order of its Access children. */
    private static List<Element> units(Session session, Request request)
    {
        List<Element> units = new ArrayList<>();
        for (Element access : Request.children(session.account, "Access"))
        {
            Element unit = Request.find(request.server.data(), "Unit", "UniqueId", access.getAttribute("Unit"));
            if (!units.contains(unit))
            {
                units.add(unit);
            }
        }
        return units;
    }


    /** The patients the session's account may act for at the session's unit. */
    private static List<Element> patients(Session session, Request request)
    {
        List<Element> patients = new ArrayList<>();
        for (Element access : Request.children(session.account, "Access"))
        {
            if (session.unit != null && access.getAttribute("Unit").equals(session.unit.getAttribute("UniqueId")))
            {
                patients.add(Request.find(request.server.data(), "Patient", "UniqueId", access.getAttribute("Patient")));
            }
        }
        return patients;
    }
}
