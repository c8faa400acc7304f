/*
 * Part of the server stand-in (see StandInServer): Patient record.
 */
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
        Element record = request.patientElement("PatientRecord");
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


    /**
     * One attachment of the record or of a message (Img = its id), anywhere in the data: its file
     * type and its pages, kept base64-encoded.
     */
    private static Element recordImage(Request request) throws Exception
    {
        String patient = request.patient().getAttribute("UniqueId");
        NodeList images = request.server.data().getElementsByTagName("RecordImage");
        for (int n = 0; n < images.getLength(); n++)
        {
            Element image = (Element) images.item(n);
            if (image.getAttribute("patient").equals(patient) && image.getAttribute("Img").equals(request.get("Img")))
            {
                Element reply = request.reply("RecordImage");
                List<Element> pages = Request.children(image, "Page");
                reply.setAttribute("FileType", image.getAttribute("FileType"));
                reply.setAttribute("PageCount", String.valueOf(pages.size()));
                for (int i = 0; i < pages.size(); i++)
                {
                    Request.add(reply, "Page" + (i + 1), pages.get(i).getTextContent().trim());
                }
                return reply;
            }
        }
        return request.error("The attachment could not be found.");
    }
}
