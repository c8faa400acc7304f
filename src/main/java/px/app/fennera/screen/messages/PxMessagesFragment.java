/*
 * Shows the user's conversation messages and lets the user delete them, then marks the shown
 * messages as read. The message response comes from the cached copy in AppContext (on resume or
 * when deleted messages are toggled) or from the drawer activity's data listener. handleMessages
 * parses it, filters out deleted messages unless showDeleted is set, sorts it by sent date, fills
 * the list and installs the long-press handler, then marks the messages read. A long press opens a
 * confirmation dialog whose positive button posts the delete through markReadRequest, and apply
 * calls refreshAll on success.
 */
package px.app.fennera.screen.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.HashMap;

import px.app.fennera.R;
import px.app.fennera.screen.drawer.DrawerFragment;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.ActivityCallback;
import app.fennera.support.AppContext;
import app.fennera.support.BaseDialogFragment;
import app.fennera.support.CancelDialogFragment;
import app.fennera.support.DataListener;
import app.fennera.support.FragmentManager;
import app.fennera.support.HostActivity;
import app.fennera.support.ItemList;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.StringUtils;
import app.fennera.support.TextDialogFragment;
import app.fennera.support.Toaster;

/**
 * This fragment represents the conversation history between the user and health professionals.
 */
public class PxMessagesFragment extends DrawerFragment implements DataListener, RequestHandler, ActivityCallback {

    /**
     * Orders messages by their sent date.
     */
    public static final Comparator<ConversationMessage> SENT_DATE_ORDER = new Comparator<ConversationMessage>()
    {
        @Override
        public int compare(ConversationMessage object1, ConversationMessage object2)
        {
            // Compares sent dates with FuzzyDate.compareTo; handleMessages passes this to
            // ItemList.sortAndReverse.
            return object1.getSentDate().compareTo(object2.getSentDate());
        }
    };

    private View progressView = null;
    private View contentView = null;

    /**
     * This is created only in markAsRead, and deleteMessage sends through it too, so a delete
     * needs an earlier render of at least one message.
     */
    private ServerConnectionManager markReadRequest = null;
    private boolean showDeleted = false;
    /**
     * Render the given messages into the conversation list view. This method does not mark
     * unread conversations as read.
     *
     * @param messages The messages to display.
     */
    private void showMessages(ItemList<ConversationMessage> messages) {
        // When the activity is null nothing is rendered and the progress indicator stays as it
        // was.
        HostActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The adapter shares the list that setupLongClick indexes, so a long-pressed position
        // picks the same message its row shows.
        ConversationMessageAdapter adapter = new ConversationMessageAdapter(activity, messages);
        ListView listView = findFragmentView(R.id.conversation_list_view);
        TextView listEmptyView = findFragmentView(R.id.messages_list_empty_view);

        listView.setAdapter(adapter);
        listView.setEmptyView(listEmptyView);

        showContent();
    }

    /**
     * Display a delete confirmation dialog before deleting the given message.
     *
     * @param messageId The message id.
     */
    private void confirmDelete(String messageId) {
        final CancelDialogFragment cancelDialogFragment = new CancelDialogFragment(this, getDrawerActivity().getString(R.string.message_fragment_delete_question), null, getDrawerActivity().getString(R.string.message_fragment_delete), getDrawerActivity().getString(R.string.booking_appointment_activity_cancel));

        // The id is stored as a dialog argument so that onPositiveButton can read it back. The
        // show tag is the one that onPositiveButton and dismissDeleteDialog match.
        cancelDialogFragment.putStringArgument("px.app.fennera.view_messages_message_id", messageId);
        cancelDialogFragment.show(getFragmentManager(), "px.app.fennera.view_messages_delete_dialog");
    }

    /**
     * Perform the given messageId deletion.
     *
     * @param messageId The message id.
     */
    private void deleteMessage(String messageId) {
        HashMap<String, String> requestParams = new HashMap<String, String>();

        requestParams.put("MessageId", messageId);
        // The reply is expected with the tag DeleteMessageResponse, which is the only tag apply
        // acts on.
        requestParams.put("MessagesFrom", "DeleteMessage");

        markReadRequest.request(R.string.url_delete_message, requestParams);
    }

    /**
     * Show the messages list view, hide the loading indicator.
     */
    private void showContent() {
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Mark the given messages as read.
     *
     * @param unreadMessages The list of messages.
     */
    private void markAsRead(ItemList<ConversationMessage> unreadMessages) {
        // An empty list sends nothing and leaves markReadRequest as it was.
        if (unreadMessages.size() == 0) {
            return;
        }

        String messageIds = "";

        // Ids are joined with semicolons and none comes before the first, so ids a, b, c give
        // "a;b;c". Every message passed in is included, and handleMessages passes the whole
        // displayed list.
        for (int i = 0; i < unreadMessages.size(); i++) {
            if (i > 0) {
                messageIds += ";";
            }

            messageIds += unreadMessages.get(i).getMessageId();
        }

        // Each call replaces the earlier manager, so later deletes go through the newest one.
        markReadRequest = ServerConnectionManager.forFragment(16, this);
        markReadRequest.request(R.string.url_message_mark_as_read, "MessageIDs", messageIds);
    }

    /**
     * Decode the view messages response node, and render the conversation messages.
     *
     * @param rootNode The messages response node.
     */
    private void handleMessages(ResponseData rootNode) {
        // A null response, for example with no cached data on resume, leaves the progress
        // indicator showing until onDataReceived brings data.
        if (rootNode == null) {
            return;
        }

        final String errorMessage = rootNode.getString("Error");

        // On error the content is shown again, keeping any adapter the list already had, and the
        // server text is toasted; nothing is parsed or marked read.
        if (!StringUtils.isNullOrEmpty(errorMessage)) {
            showContent();

            Toaster.showShort(getActivity(), errorMessage);

            return;
        }

        ItemList<ConversationMessage> messages = ConversationMessage.parseMessages(rootNode, showDeleted);
        messages.sortAndReverse(SENT_DATE_ORDER, false);

        showMessages(messages);
        setupLongClick(messages);

        // Marking read comes after rendering, so the rows still show the unread bold styling.
        markAsRead(messages);
    }

    private void setupLongClick(final ItemList<ConversationMessage> messages) {
        final ListView listView = findFragmentView(R.id.conversation_list_view);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A deleted message (shown only when showDeleted is true) returns false, which
                // leaves the long press unconsumed and opens no dialog.
                ConversationMessage message = messages.get(position);

                if (message.isDeleted()) {
                    return false;
                }

                String messageId = message.getMessageId();
                confirmDelete(messageId);

                return true;
            }
        });
        listView.setLongClickable(true);
    }

    /**
     * Show the fragment loading indicator, hide the messages list.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    /**
     * Dismiss the delete message confirmation dialog when the fragment is attached again.
     */
    private void dismissDeleteDialog() {
        CancelDialogFragment.dismissByTag(getFragmentManager(), "px.app.fennera.view_messages_delete_dialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // These fields are set before showProgress because every show or hide call dereferences
        // them.
        progressView = findFragmentView(R.id.messages_list_progress);
        contentView = findFragmentView(R.id.messages_list_content_wrapper);
        showProgress();

        final PxMainDrawerActivity mainDrawerActivity = getDrawerActivity();

        if (mainDrawerActivity != null) {
            // The listener is registered here and removed in onPause, so pushed data only arrives
            // between onResume and onPause.
            mainDrawerActivity.addDataListener(this);
            // The cached response is rendered at once rather than waiting for the next push.
            handleMessages(AppContext.getInstance().getMessagesResponse());
        }
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        if(itemId == R.id.action_new_conversation){
            startActivityForResult(new Intent(getActivity(), PxNewConversationActivity.class), 0);
        }
        else if(itemId == R.id.action_toggle_deleted){
            // This re-renders the cached response without contacting the server, and it runs
            // markAsRead again.
            showDeleted = !showDeleted;
            handleMessages(AppContext.getInstance().getMessagesResponse());
        } else if (itemId == R.id.action_messages_information) {
            final FragmentManager fragmentManager = getFragmentManager();
            final String string = getResources().getString(R.string.messages_information);

            final TextDialogFragment textDialogFragment = new TextDialogFragment(getDrawerActivity().getString(R.string.message_fragment_info), string);

            textDialogFragment.show(fragmentManager);
        }
        // True is returned for every item id, including unhandled ones.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        final PxMainDrawerActivity mainDrawerActivity = getDrawerActivity();

        if (mainDrawerActivity != null) {
            mainDrawerActivity.removeDataListener(this);
        }
    }

    @Override
    public void onDataReceived(ResponseData rootNode) {
        handleMessages(rootNode);
    }

    @Override
    public void onDataLoading() {
        showProgress();
    }

    @Override
    public void onPositiveButton(BaseDialogFragment dialogFragment, String tag) {
        // Only the delete dialog is handled, and the message id comes from the argument set in
        // confirmDelete.
        if (tag.equals("px.app.fennera.view_messages_delete_dialog")) {
            final String messageId = dialogFragment.getStringArgument("px.app.fennera.view_messages_message_id");

            deleteMessage(messageId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any delete dialog still open from before is dismissed on attach, so a confirmation only
        // appears after a new long press.
        dismissDeleteDialog();
    }

    @Override
    public void onNegativeButton(BaseDialogFragment baseDialogFragment, String tag) {
        // Do nothing.
    }


    /*
     ****************************
     *  Request callbacks
     ****************************
     */
    @Override
    public void apply(ServerConnectionManager serverConnectionManager, ResponseData rootNode) {
        // Only delete responses are acted on, and other response tags are ignored. Success calls
        // the drawer activity's refreshAll and failure shows a toast; both need the fragment to
        // still be attached to a drawer activity.
        if (rootNode.getTagName().equals("DeleteMessageResponse"))
        {
            if(rootNode.getBoolean("Success")){

                final PxMainDrawerActivity mainDrawerActivity = getDrawerActivity();

                if (mainDrawerActivity != null) {
                    mainDrawerActivity.refreshAll();
                }
            }
            else{

                final PxMainDrawerActivity mainDrawerActivity = getDrawerActivity();

                if (mainDrawerActivity != null) {
                    Toaster.showShort(mainDrawerActivity, mainDrawerActivity.getString(R.string.messages_fragment_delete_fail));
                }
            }
        }
    }

    /*
     ****************************************
     *  Implementation of DrawerFragment
     ****************************************
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public int getMenuResId() {
        return R.menu.messages_fragment;
    }
}
