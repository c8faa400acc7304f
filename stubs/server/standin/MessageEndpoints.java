/*
 * Part of the server stand-in (see StandInServer): Messages, the staff list and attachments.
 */
package standin;

import org.w3c.dom.Element;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

final class MessageEndpoints
{
    private static final List<String> PHOTO_TYPES = List.of("jpg", "jpeg", "png", "gif");


    static void register(StandInServer server)
    {
        server.register("messaging", MessageEndpoints::messages);
        server.register("message_mark_as_read", MessageEndpoints::markAsRead);
        server.register("delete_message", MessageEndpoints::delete);
        server.register("validate_file_upload", MessageEndpoints::validateUpload);
        server.register("message_create", MessageEndpoints::create);
    }


    /** The session patient's Messages element, made empty on first use. */
    private static Element conversation(Request request)
    {
        Element messages = request.patientElement("Messages");
        if (messages == null)
        {
            messages = Request.add(request.server.data(), "Messages");
            messages.setAttribute("patient", request.patient().getAttribute("UniqueId"));
        }
        return messages;
    }


    private static Element message(Request request, String id)
    {
        return Request.find(conversation(request), "Message", "Id", id);
    }


    /** ShowMessages=All includes the deleted messages. */
    private static Element messages(Request request) throws Exception
    {
        Element reply = request.reply("Messages");
        boolean all = request.get("ShowMessages").equals("All");
        for (Element message : Request.children(conversation(request), "Message"))
        {
            if (all || !message.getAttribute("Deleted").equals("true"))
            {
                Request.copy(reply, message);
            }
        }
        return reply;
    }


    private static Element markAsRead(Request request) throws Exception
    {
        int marked = 0;
        for (String id : request.get("MessageIDs").split(";"))
        {
            Element message = message(request, id);
            if (message != null && message.getAttribute("Unread").equals("true"))
            {
                message.setAttribute("Unread", "false");
                marked++;
            }
        }
        Element reply = request.reply("MarkAsReadResponse");
        Request.add(reply, "Marked", String.valueOf(marked));
        return reply;
    }


    /** Refused for an unknown or already deleted message. */
    private static Element delete(Request request) throws Exception
    {
        Element message = message(request, request.get("MessageId"));
        boolean success = message != null && !message.getAttribute("Deleted").equals("true");
        if (success)
        {
            message.setAttribute("Deleted", "true");
        }
        Element reply = request.reply("DeleteMessageResponse");
        Request.add(reply, "Success", String.valueOf(success));
        return reply;
    }


    /** Files the patient has attached to messages; the Messages element's uploadLimit caps them. */
    private static boolean canUpload(Element conversation)
    {
        int uploads = 0;
        for (Element message : Request.children(conversation, "Message"))
        {
            if (message.getAttribute("FromPatient").equals("true") && !message.getAttribute("AttachmentID").isEmpty())
            {
                uploads++;
            }
        }
        String limit = conversation.getAttribute("uploadLimit");
        return uploads < (limit.isEmpty() ? 0 : Integer.parseInt(limit));
    }


    private static Element validateUpload(Request request) throws Exception
    {
        Element reply = request.reply("UploadValidationResponse");
        Request.add(reply, "CanUpload", String.valueOf(canUpload(conversation(request))));
        return reply;
    }


    /** Without Send=Send the staff list to write to; with it the message is checked and stored. */
    private static Element create(Request request) throws Exception
    {
        Element staff = Request.child(request.server.data(), "Staff");
        if (!request.get("Send").equals("Send"))
        {
            Element reply = request.reply("CreateMessage");
            for (Element member : Request.children(staff, "StaffMemberDesc"))
            {
                Request.copy(reply, member);
            }
            return reply;
        }

        Element conversation = conversation(request);
        String text = request.get("Message").trim();
        String recipient = request.get("StaffMember");
        boolean known = Request.children(staff, "StaffMemberDesc").stream()
                .anyMatch(member -> member.getTextContent().equals(recipient));
        boolean attached = request.form.containsKey("FileData");
        String fileType = request.get("FileType").toLowerCase(Locale.UK);
        byte[] file = null;
        String error = null;
        if (text.isEmpty())
        {
            error = "Please enter a message.";
        }
        else if (!known)
        {
            error = "Please choose who to send your message to.";
        }
        else if (attached && !canUpload(conversation))
        {
            error = "You cannot attach any more files to messages.";
        }
        else if (attached && !PHOTO_TYPES.contains(fileType))
        {
            error = "Only photos (JPEG, PNG or GIF) can be attached.";
        }
        else if (attached)
        {
            try
            {
                file = Base64.getDecoder().decode(request.get("FileData"));
            }
            catch (IllegalArgumentException e)
            {
                error = "The attached file could not be read.";
            }
        }
        Element reply = request.reply("MessageSent");
        if (error != null)
        {
            Request.add(reply, "Error", error);
            return reply;
        }

        Element message = Request.add(conversation, "Message");
        message.setAttribute("Id", Request.nextId(conversation, "Message", "Id", "M"));
        message.setAttribute("StaffMemberDesc", recipient);
        message.setAttribute("DtSent", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
        message.setAttribute("FromPatient", "true");
        message.setAttribute("Unread", "false");
        message.setAttribute("Deleted", "false");
        message.setAttribute("MessageText", text);
        if (file != null)
        {
            Element attachment = Request.add(conversation, "RecordImage");
            attachment.setAttribute("Img", Request.nextId(request.server.data(), "RecordImage", "Img", "A"));
            attachment.setAttribute("patient", conversation.getAttribute("patient"));
            attachment.setAttribute("FileType", fileType);
            attachment.setAttribute("Name", request.get("FileBrowser"));
            Request.add(attachment, "Page", Base64.getEncoder().encodeToString(file));
            message.setAttribute("AttachmentID", attachment.getAttribute("Img"));
        }
        reply.setAttribute("Id", message.getAttribute("Id"));
        return reply;
    }
}
