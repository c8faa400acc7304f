/*
 * Part of the server stand-in (see StandInServer): Home, update details and overview.
 */
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class DrawerEndpoints
{
    /** A UK postcode, or the six digits of a Chinese one. */
    private static final String POSTCODE = "[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}|[0-9]{6}";
    private static final String PHONE = "\\+?[0-9 ]{10,16}";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final Map<String, String> PHONES = Map.of(
            "HomePhone", "home phone", "MobilePhone", "mobile phone", "WorkPhone", "work phone");


    static void register(StandInServer server)
    {
        server.register("change_details", DrawerEndpoints::changeDetails);
        server.register("patient_overview", DrawerEndpoints::overview);
    }


    /** Adds the home screen's data of the session's patient and unit to a LoginResponse. */
    static void addHomeData(Request request, Element loginResponse)
    {
        Element patient = request.patient();
        Element info = Request.add(loginResponse, "PatientInfo");
        Request.add(info, "PatientName", patient.getAttribute("Name"));
        Request.add(info, "NhsNumber", patient.getAttribute("NhsNumber"));
        Request.add(info, "DOB", patient.getAttribute("DOB") + "T00:00:00.000Z");
        Request.copy(info, Request.child(patient, "Address"));

        // The person who signed in: the account's first patient (a proxy acts for others).
        Element access = Request.child(request.session().account, "Access");
        Element holder = Request.find(request.server.data(), "Patient", "UniqueId", access.getAttribute("Patient"));
        Element loggedIn = Request.add(loginResponse, "PatientLoggedInInfo");
        Request.add(loggedIn, "PatientName", holder.getAttribute("Name"));
        Request.copy(loggedIn, Request.child(holder, "Address"));

        Element details = request.patientElement("HomeDetails");
        if (details != null)
        {
            // A sign-in records its time; the home data reports the one before (data.xml's is the first).
            Element logon = Request.child(details, "RecentLogonInfo");
            if (request.session().previousLogon == null)
            {
                request.session().previousLogon = logon.getAttribute("DtLastLoggedIn");
                logon.setAttribute("DtLastLoggedIn", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
            }
            Request.copy(loginResponse, logon).setAttribute("DtLastLoggedIn", request.session().previousLogon);
        }
        Element unit = request.session().unit;
        Element unitInfo = Request.add(loginResponse, "UnitInfo");
        Request.add(unitInfo, "UnitName", unit.getAttribute("Name"));
        for (Element telephone : Request.children(unit, "Telephone"))
        {
            Request.copy(unitInfo, telephone);
        }
        Element address = Request.child(unit, "UnitAddress");
        if (address != null)
        {
            Request.copy(unitInfo, address);
        }
        Element banner = Request.child(request.server.data(), "MainPageBannerHtml");
        if (banner != null)
        {
            Request.copy(loginResponse, banner);
        }
    }


    /**
     * Checks each group the app sent (a group's keys are all sent when any of its fields is
     * filled); with no field error the details are stored, else nothing changes.
     */
    private static Element changeDetails(Request request) throws Exception
    {
        Element details = request.patientElement("HomeDetails");
        Element reply = request.reply("ChangeDetailsResponse");
        boolean address = request.form.containsKey("PostCode");
        boolean phones = request.form.containsKey("HomePhone");
        boolean email = request.form.containsKey("EmailAddress");
        if (details == null || !(address || phones || email))
        {
            Request.add(reply, "Error", details == null
                    ? "Your details cannot be changed online. Please contact your practice."
                    : "No changes were sent.");
            return reply;
        }

        Map<String, String> errors = new LinkedHashMap<>();
        String postCode = request.get("PostCode").trim().toUpperCase(Locale.UK);
        if (address)
        {
            if (request.get("HouseNumber").isBlank() && request.get("HouseName").isBlank())
            {
                errors.put("HouseNumber", "Enter a house number or name.");
            }
            if (request.get("StreetName").isBlank())
            {
                errors.put("StreetName", "Enter the street.");
            }
            if (request.get("Town").isBlank())
            {
                errors.put("Town", "Enter the town.");
            }
            if (!postCode.matches(POSTCODE))
            {
                errors.put("PostCode", "Enter a valid postcode.");
            }
        }
        if (phones)
        {
            for (Map.Entry<String, String> phone : PHONES.entrySet())
            {
                String number = request.get(phone.getKey()).trim();
                if (!number.isEmpty() && !number.matches(PHONE))
                {
                    errors.put(phone.getKey(), "Enter a valid " + phone.getValue() + " number.");
                }
            }
            if (request.get("UseForSMS").equals("on") && request.get("MobilePhone").isBlank())
            {
                errors.put("UseForSMS", "Enter a mobile phone number to receive text messages.");
            }
        }
        if (email && !request.get("EmailAddress").trim().matches(EMAIL))
        {
            errors.put("EmailAddress", "Enter a valid e-mail address.");
        }

        Element list = Request.add(reply, "Errors");
        errors.forEach((field, message) -> Request.add(list, field, message));
        if (!errors.isEmpty())
        {
            return reply;
        }
        Element stored = Request.child(request.patient(), "Address");
        Element contact = Request.child(details, "Contact");
        if (address)
        {
            String[][] fields = {{"HouseNumber", "HouseNumber"}, {"HouseName", "HouseName"},
                    {"Road", "StreetName"}, {"Locality", "Locality"}, {"PostTown", "Town"},
                    {"County", "County"}, {"Neighbourhood", "Neighbourhood"}, {"Community", "Community"}};
            for (String[] field : fields)
            {
                stored.setAttribute(field[0], request.get(field[1]).trim());
            }
            stored.setAttribute("PostCode", postCode);
            stored.setAttribute("HomeAddress", String.valueOf(request.get("HomeAddress").equals("on")));
        }
        if (phones)
        {
            for (String field : PHONES.keySet())
            {
                contact.setAttribute(field, request.get(field).trim());
            }
            contact.setAttribute("UseForSMS", String.valueOf(request.get("UseForSMS").equals("on")));
        }
        if (email)
        {
            contact.setAttribute("EmailAddress", request.get("EmailAddress").trim());
        }
        return reply;
    }


    /** The patient's overview entries, in the order stored; none when the patient has none. */
    private static Element overview(Request request) throws Exception
    {
        Element reply = request.reply("PatientOverview");
        Element overview = request.patientElement("Overview");
        for (Node node = overview == null ? null : overview.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
            {
                Request.copy(reply, (Element) node);
            }
        }
        return reply;
    }
}
