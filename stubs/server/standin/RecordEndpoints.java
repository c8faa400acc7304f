/*
 * Part of the server stand-in (see StandInServer): Patient record.
 */
package standin;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

final class RecordEndpoints
{
    static void register(StandInServer server)
    {
        server.register("patient_record", RecordEndpoints::patientRecord);
        server.register("record_image", RecordEndpoints::recordImage);
    }


    /**
     * The patient's consultations with their entries, and the date the record is viewable from.
     * A record marked ConfirmRequest="true" is first answered with ConfirmRecordRequest; the request
     * sent again with Request=Request grants access for good.
     */
    private static Element patientRecord(Request request) throws Exception
    {
        Element reply = request.reply("PatientRecord");
        Element record = Request.find(request.server.data(), "PatientRecord", "patient",
                request.patient().getAttribute("UniqueId"));
        if (record == null)
        {
            return reply;
        }
        if (record.getAttribute("ConfirmRequest").equals("true"))
        {
            if (!request.get("Request").equals("Request"))
            {
                Request.add(reply, "ConfirmRecordRequest");
                return reply;
            }
            record.removeAttribute("ConfirmRequest");
        }
        if (record.hasAttribute("DtCutOff"))
        {
            reply.setAttribute("DtCutOff", record.getAttribute("DtCutOff"));
        }
        for (Element consultation : Request.children(record, "Consultation"))
        {
            Request.copy(reply, consultation);
        }
        return reply;
    }


    /** One record attachment (Img = its id): its file type and its pages, base64-encoded. */
    private static Element recordImage(Request request) throws Exception
    {
        String patient = request.patient().getAttribute("UniqueId");
        for (Element image : Request.children(request.server.data(), "RecordImage"))
        {
            if (image.getAttribute("patient").equals(patient) && image.getAttribute("Img").equals(request.get("Img")))
            {
                Element reply = request.reply("RecordImage");
                List<Element> pages = Request.children(image, "Page");
                reply.setAttribute("FileType", image.getAttribute("FileType"));
                reply.setAttribute("PageCount", String.valueOf(pages.size()));
                for (int i = 0; i < pages.size(); i++)
                {
                    byte[] content = pages.get(i).getTextContent().getBytes(StandardCharsets.UTF_8);
                    Request.add(reply, "Page" + (i + 1), Base64.getEncoder().encodeToString(content));
                }
                return reply;
            }
        }
        Element reply = request.reply("Error");
        Request.add(reply, "Message", "The attachment could not be found.");
        return reply;
    }
}
