/*
 * Binds each cursor row of the conversations list to a row view. bindView parses the row's JSON
 * payload into a MessageResource, asks ContactsHelper for a display name, and styles the row as
 * unread or read. It also stores the name, uids and group type as view tags, which
 * ConversationListActivity's click and long-click handlers read back.
 */
package me.blip;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.blip.store.DataResource;
import me.blip.store.MessageResource;
import me.blip.store.Store;

public class ConversationsListAdapter extends CursorAdapter {

    /**
     * Owned by ConversationListActivity, which closes it; the adapter only borrows it.
     */
    private final ContactsHelper contactsHelper;
    
    public ConversationsListAdapter(Context context, Cursor c, ContactsHelper contactsHelper) {
        super(context, c);
        this.contactsHelper = contactsHelper;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the ListView attaches the returned row itself.
        return inflater.inflate(R.layout.conversations_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Parse the message from the cursor.
        MessageResource msg = (MessageResource) DataResource.createDataResourceFromJSON(context, 
                cursor.getString(cursor.getColumnIndex(Store.PAYLOAD)), 
                cursor.getInt(cursor.getColumnIndex(Store.LOCAL_STATE)));
        
        // Local state 1 marks an unread conversation.
        boolean unread = cursor.getInt(cursor.getColumnIndex(Store.LOCAL_STATE))
            == DataResource.UNREAD;
        
        // Format name.
        String conversationName = contactsHelper.getConversationName(msg, this);
        
        // Set name.
        TextView t = (TextView) view.findViewById(R.id.name);
        t.setText(conversationName);
        t.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Both branches set a background because row views are recycled, so a read row must
        // overwrite an earlier unread style.
        view.setBackgroundResource(unread ? R.drawable.unread_list_item_color : 
            R.drawable.list_item_color);
        
        // Set time.
        t = (TextView) view.findViewById(R.id.time);
        long timestamp = cursor.getLong(cursor.getColumnIndex(Store.TIMESTAMP));
        // Minute granularity: a message 5 minutes old shows as "5 minutes ago", and anything under
        // a minute shows as "0 minutes ago".
        t.setText(DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));
        t.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Set tag with conversation name.
        view.setTag(R.id.tag_name, conversationName);
        // The uids come from the message's subtype; ConversationListActivity checks them against
        // the cursor's SUBTYPE column when a row is clicked.
        view.setTag(R.id.tag_uids, msg.subtype);
        
        // Group and broadcast icons
        ImageView iv = (ImageView) view.findViewById(R.id.broadcast_icon);
	// Stored boxed as an Integer; onItemClick unboxes it with a cast, so every bound row must
	// carry this tag.
	view.setTag(R.id.tag_group_type, msg.groupType);
	switch(msg.groupType) {
        case MessageResource.GROUP_TYPE_GROUP_CHAT:
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.groups_icon);
            break;
        case MessageResource.GROUP_TYPE_BROADCAST:
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.broadcast_icon);
            break;
        default:
            // Recycled views may still show an icon from an earlier row, so any other group type
            // hides it explicitly.
            iv.setVisibility(View.GONE);
        }
    }

}
