/*
 * Turns a click on the text panel's send button into an outgoing text message. It reads the
 * panel's input field and wraps the text, with the sender and conversation details given at
 * construction, into a MessageResource. It then stores that message through SyncService and asks
 * for a sync. All details are fixed at construction, so one instance serves one conversation.
 */
package me.blip.messenger;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.blip.R;
import me.blip.store.MessageResource;
import me.blip.sync.SyncService;

/**
 * Sends the text typed in the text panel when its send button is clicked.
 */
public class TextMessenger implements View.OnClickListener {
    private final Activity activity;
    private final ViewGroup textPanel;
    private final SyncService syncService;
    private final String userId;
    private final String normalizedUids;
    private final String fullName;
    private final String firstName;
    private final String lastName;
    private final String contactName;
    private final int groupType;

    public TextMessenger(Activity activity, ViewGroup textPanel, SyncService syncService,
            String userId, String normalizedUids, String fullName, String firstName,
            String lastName, String contactName, int groupType) {
        this.activity = activity;
        this.textPanel = textPanel;
        this.syncService = syncService;
        this.userId = userId;
        this.normalizedUids = normalizedUids;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.contactName = contactName;
        this.groupType = groupType;
    }

    @Override
    public void onClick(View view) {
        EditText input = (EditText) textPanel.findViewById(R.id.text_input);
        String text = input.getText().toString();
        // Empty text sends nothing.
        if (text.trim().length() == 0) {
            return;
        }

        // The untrimmed text is sent; trimming only decides whether there is anything to send. For
        // example, " hi " goes out with its spaces, while "   " is dropped.
        MessageResource message = new MessageResource(activity, userId, normalizedUids, fullName,
                firstName, lastName, text, contactName, groupType);
        // Saving comes before requestSync so that the sync finds the new message. The input is
        // cleared only after both calls return.
        syncService.saveResource(message);
        syncService.requestSync();
        input.setText("");
    }
}
