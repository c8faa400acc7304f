package px.app.fennera.screen.messages;

import java.util.ArrayList;

import app.fennera.support.FuzzyDate;
import app.fennera.support.ItemList;
import app.fennera.support.ResponseData;

/**
 * Instances of this class represent a single conversation message. Instances of this class reflect
 * the 'Message' nodes contained in the collection returned by the server for the 'View Messages'
 * page.
 */
public final class ConversationMessage {

    private String messageId = null;
    private String staffMemberDesc = null;
    private FuzzyDate sentDate = null;
    private String messageText = null;

    private boolean fromPatient = false;
    private boolean unread = false;
    private boolean deleted = false;

    private String attachmentId = null;
    private String testResultId = null;

    /**
     * Construct a {@link ConversationMessage} from the passed message {@link ResponseData}.
     *
     * @param messageXml A {@link ResponseData} representing the {@link ConversationMessage} to
     * consume.
     **/
    public ConversationMessage(final ResponseData messageXml) {
        // Each field is read from the child node of the same name. AttachmentID and TestResultID
        // are how the list decides whether to show each icon.
        this.messageId = messageXml.getString("Id");
        this.staffMemberDesc = messageXml.getString("StaffMemberDesc");
        this.sentDate = messageXml.getFuzzyDate("DtSent");
        this.messageText = messageXml.getString("MessageText");
        this.fromPatient = messageXml.getBoolean("FromPatient");
        this.unread = messageXml.getBoolean("Unread");
        this.deleted = messageXml.getBoolean("Deleted");
        this.attachmentId = messageXml.getString("AttachmentID");
        this.testResultId = messageXml.getString("TestResultID");
    }

    /**
     * Builds messages in response order. Deleted messages are dropped unless includeDeleted is
     * true; with no Message children the result is empty.
     */
    public static ItemList<ConversationMessage> parseMessages(final ResponseData responseData, final boolean includeDeleted) {
        final ItemList<ConversationMessage> messages = new ItemList<ConversationMessage>();
        final ArrayList<ResponseData> messageNodes = responseData.getChildrenByTag("Message");
        final int size = messageNodes.size();

        for (int i = 0; i < size; i++) {
            final ResponseData messageNode = messageNodes.get(i);
            final ConversationMessage message = new ConversationMessage(messageNode);

            if (includeDeleted || !message.isDeleted()) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * @return The id of the attachment associated with this message or <code>null</code> if there
     * is none.
     **/
    public String getAttachmentId() {
        return attachmentId;
    }

    /**
     * @return The sent date as a {@link FuzzyDate}.
     **/
    public FuzzyDate getSentDate() {
        return sentDate;
    }

    /**
     * @return The message id.
     **/
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return The message text.
     **/
    public String getMessageText() {
        return messageText;
    }

    /**
     * @return The staff member author of this message if 'from_patient' is <code>false</code> or,
     * the user that received the message if 'from_patient' is <code>true</code>.
     **/
    public String getStaffMemberDesc() {
        return staffMemberDesc;
    }

    /**
     * @return The test result id of this message.
     **/
    public String getTestResultId() {
        return testResultId;
    }

    /**
     * @return <code>true</code> iff this message is marked as deleted.
     **/
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @return <code>true</code> iff this message was sent by the patient.
     **/
    public boolean isFromPatient() {
        return fromPatient;
    }

    /**
     * @return <code>true</code> iff this message is unread.
     **/
    public boolean isUnread() {
        return unread;
    }
}
