/*
 * Part of the server stand-in (see StandInServer): Prescriptions and pharmacies.
 */
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

final class PrescriptionEndpoints
{
    /** The RepeatDrug attributes of the data that the app reads as fields. */
    private static final String[] DRUG_FIELDS = {"ID", "DrugName", "IssuesRemaining", "Quantity", "Dose", "DateLastIssued"};


    static void register(StandInServer server)
    {
        server.register("current_prescriptions", PrescriptionEndpoints::currentPrescriptions);
        server.register("request_drug", PrescriptionEndpoints::requestDrug);
        server.register("change_pharmacy", PrescriptionEndpoints::changePharmacy);
    }


    /** The patient's repeat medicines and the name of the nominated pharmacy. */
    private static Element currentPrescriptions(Request request) throws Exception
    {
        Element reply = request.reply("CurrentPrescriptions");
        Element prescriptions = request.patientElement("Prescriptions");
        if (prescriptions == null)
        {
            return reply;
        }
        for (Element drug : Request.children(prescriptions, "RepeatDrug"))
        {
            Element item = Request.add(reply, "RepeatDrug");
            for (String field : DRUG_FIELDS)
            {
                if (drug.hasAttribute(field))
                {
                    Request.add(item, field, drug.getAttribute(field));
                }
            }
            String reason = cannotRequestReason(drug);
            if (!reason.isEmpty())
            {
                Request.add(item, "CannotRequestReason", reason);
            }
        }
        Element pharmacy = nominatedPharmacy(request, prescriptions);
        if (pharmacy != null)
        {
            Request.add(reply, "NominatedPharmacy", pharmacy.getAttribute("phNm"));
        }
        return reply;
    }


    /**
     * Requests the repeats sent as Drug values: each requestable one is marked as requested (so it
     * cannot be requested again until issued); the others are refused with their reason.
     */
    private static Element requestDrug(Request request) throws Exception
    {
        Element reply = request.reply("RepeatItemOrderConfirmation");
        Element prescriptions = request.patientElement("Prescriptions");
        List<String> ids = request.all("Drug");
        if (ids.isEmpty())
        {
            Request.add(reply, "Error", "No medicine was selected.");
            return reply;
        }
        boolean requested = false;
        for (String id : ids)
        {
            Element drug = prescriptions == null ? null : Request.find(prescriptions, "RepeatDrug", "ID", id);
            Element repeat = Request.add(reply, "Repeat");
            if (drug == null)
            {
                Request.add(repeat, "DrugName", id);
                Request.add(repeat, "Error", "This medicine is not on your repeat list.");
                continue;
            }
            String reason = cannotRequestReason(drug);
            Request.add(repeat, "DrugName", drug.getAttribute("DrugName"));
            Request.add(repeat, "Error", reason);
            if (reason.isEmpty())
            {
                drug.setAttribute("Requested", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
                requested = true;
            }
        }
        Element pharmacy = nominatedPharmacy(request, prescriptions);
        if (requested && pharmacy != null)
        {
            Request.add(reply, "Message", "Your request has been sent to your practice. Your medicine will go to "
                    + pharmacy.getAttribute("phNm") + " when it has been issued.");
        }
        return reply;
    }


    /** The reason a drug cannot be requested: its own, or its pending request; "" when it can. */
    private static String cannotRequestReason(Element drug)
    {
        if (drug.hasAttribute("Requested"))
        {
            LocalDate date = LocalDate.parse(drug.getAttribute("Requested"), DateTimeFormatter.BASIC_ISO_DATE);
            return "Requested on " + date.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK))
                    + ". Waiting for your practice to issue it.";
        }
        return drug.getAttribute("CannotRequestReason");
    }


    /**
     * Without PharmacyAction: the pharmacies the patient can nominate, with the current one's code
     * and each one's action. With it: performs that action (Nominate or Remove a code).
     */
    private static Element changePharmacy(Request request) throws Exception
    {
        Element prescriptions = request.patientElement("Prescriptions");
        Element pharmacies = request.patientElement("Pharmacies");
        String current = prescriptions == null ? "" : prescriptions.getAttribute("pharmacy");
        String action = request.get("PharmacyAction");
        if (action.isEmpty())
        {
            if (pharmacies == null)
            {
                Element error = request.reply("erPhRq");
                Request.add(error, "erD", "Your practice does not offer the choice of a pharmacy.");
                return error;
            }
            Element reply = request.reply("avCoPh");
            Request.add(reply, "cuCo", current);
            for (Element pharmacy : Request.children(pharmacies, "ph"))
            {
                Element item = Request.add(reply, "ph");
                NamedNodeMap fields = pharmacy.getAttributes();
                for (int i = 0; i < fields.getLength(); i++)
                {
                    Request.add(item, fields.item(i).getNodeName(), fields.item(i).getNodeValue());
                }
                String code = pharmacy.getAttribute("phOr");
                Request.add(item, "PharmacyAction", (code.equals(current) ? "Remove " : "Nominate ") + code);
            }
            return reply;
        }
        String[] command = action.split(" ", 2);
        Element pharmacy = pharmacies == null || command.length < 2 ? null : Request.find(pharmacies, "ph", "phOr", command[1]);
        boolean done = false;
        if (pharmacy != null && prescriptions != null)
        {
            if (command[0].equals("Nominate"))
            {
                prescriptions.setAttribute("pharmacy", command[1]);
                done = true;
            }
            else if (command[0].equals("Remove") && command[1].equals(current))
            {
                prescriptions.setAttribute("pharmacy", "");
                done = true;
            }
        }
        Element reply = request.reply("PharmacyUpdate");
        Request.add(reply, "erCo", String.valueOf(!done));
        return reply;
    }


    private static Element nominatedPharmacy(Request request, Element prescriptions)
    {
        Element pharmacies = request.patientElement("Pharmacies");
        if (prescriptions == null || pharmacies == null)
        {
            return null;
        }
        return Request.find(pharmacies, "ph", "phOr", prescriptions.getAttribute("pharmacy"));
    }
}
