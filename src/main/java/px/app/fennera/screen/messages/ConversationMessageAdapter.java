/*
 * Builds one list row per ConversationMessage. A message the patient sent uses the right-aligned
 * layout and any other uses the left-aligned one. getView reads the message at the given position
 * from the list kept here and fills in the text and a date line that may name the staff member. It
 * then styles the text for the deleted and unread states, and shows or hides two icons depending
 * on whether the attachment and test result ids are set.
 */
package px.app.fennera.screen.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import px.app.fennera.R;

import app.fennera.support.ItemList;
import app.fennera.support.StringUtils;

/**
 * This class provides {@link ConversationMessage}s for the messages list view.
 */
public final class ConversationMessageAdapter extends ArrayAdapter<ConversationMessage> {
    private Context context = null;
    /**
     * This is the same list handed to ArrayAdapter, and getView indexes it directly, so each list
     * position maps to one element of it.
     */
    private ItemList<ConversationMessage> messages = null;
    public ConversationMessageAdapter(Context context, ItemList<ConversationMessage> messages) {
        super(context, R.id.message_text, messages);
        this.context = context;
        this.messages = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationMessage message = messages.get(position);
        String messageText = message.getMessageText();
        // The sent date must be non-null, because toShortString is called on it directly.
        String sentDate = message.getSentDate().toShortString();
        boolean isFromPatient = message.isFromPatient();
        int itemLayout = isFromPatient ? R.layout.list_item_message_right : R.layout.list_item_message_left;
        String staffMemberDesc = message.getStaffMemberDesc();

        // With a description the date line reads like "<to label>: Reception - <short date>" for a
        // patient's message and "<from label>: Reception - <short date>" otherwise; with a null or
        // empty description only the short date is shown.
        if (!StringUtils.isNullOrEmpty(staffMemberDesc))
        {
            if (isFromPatient)
                sentDate = getContext().getString(R.string.message_array_to) + ": " + staffMemberDesc + " - " + sentDate;
            else
                sentDate = getContext().getString(R.string.message_array_from) + ": " + staffMemberDesc + " - " + sentDate;

        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used.
        View rowView = inflater.inflate(itemLayout, parent, false);
        TextView messageTextView = rowView.findViewById(R.id.message_text);
        TextView sentDateTextView = rowView.findViewById(R.id.message_date);
        ImageView attachmentImage = rowView.findViewById(R.id.message_attachment);
        ImageView testResultImage = rowView.findViewById(R.id.test_result_attachment);

        messageTextView.setText(messageText);
        sentDateTextView.setText(sentDate);

        // Deleted messages are drawn at 30% opacity in dark grey, and the else branch sets full
        // opacity and black.
        if (message.isDeleted()) {
            messageTextView.setAlpha(0.3f);
            messageTextView.setTextColor(Color.DKGRAY);
        } else {
            messageTextView.setAlpha(1.0f);
            messageTextView.setTextColor(Color.BLACK);
        }

        if (message.isUnread()) {
            messageTextView.setTypeface(messageTextView.getTypeface(), Typeface.BOLD);
        } else {
            messageTextView.setTypeface(messageTextView.getTypeface(), Typeface.NORMAL);
        }

        String attachmentId = message.getAttachmentId();

        // The id is kept as the icon's tag. With no id the icon is removed from the layout (GONE,
        // not INVISIBLE) and its tag is set to null.
        if(!StringUtils.isNullOrEmpty(attachmentId)){
            attachmentImage.setVisibility(View.VISIBLE);
            attachmentImage.setTag(attachmentId);

        }else{
            attachmentImage.setVisibility(View.GONE);
            attachmentImage.setTag(null);
        }

        String testResultId = message.getTestResultId();
        if(!StringUtils.isNullOrEmpty(testResultId)){
            testResultImage.setVisibility(View.VISIBLE);
            testResultImage.setTag(testResultId);

        }else{
            testResultImage.setVisibility(View.GONE);
            testResultImage.setTag(null);
        }

        rowView.setBackgroundResource(R.color.app_secondary);

        return rowView;
    }
}
