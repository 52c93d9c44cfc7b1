/*
 * Renders each stored message row as a chat bubble. bindView parses the row's JSON payload, strips
 * the bubble left in a recycled view, shows the timestamp only after a gap from the previous row,
 * and inflates a text or voice layout depending on whether the signed-in user sent it.
 * currentlyPlaying, set by the activity, decides which voice bubble shows the playing icon. Each
 * row gets two view tags, the global id and (on voice rows only) the audio id, which the
 * activity's click handlers read.
 */
package me.blip;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.blip.store.DataResource;
import me.blip.store.MessageResource;
import me.blip.store.Store;

public class ConversationDetailAdapter extends CursorAdapter {

  /**
   * 1000 * 60 = 60,000 ms, one minute.
   */
  private static final long MAX_TIMESTAMP_INTERVAL = 1000 * 60;

  private final LayoutInflater layoutInflater;
  private final Context context;
  private final String userId;
  private final ContactsHelper contactsHelper;
  private String currentlyPlaying;

  private String LOG_PREFIX = ConversationDetailAdapter.class.getSimpleName();

  public ConversationDetailAdapter(Context context, Cursor cursor,
                                   String userId,
                                   ContactsHelper contactsHelper) {
    super(context, cursor);

    this.context = context;
    this.userId = userId;
    this.contactsHelper = contactsHelper;
    layoutInflater =
      (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return layoutInflater.inflate(R.layout.message, parent, false);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    MessageResource message = getMessageFromCursor(cursor);

    ViewGroup messageView = (ViewGroup) view;
    // Recycled views still hold the bubble from their previous bind. After a removal, i-- makes
    // the loop re-check the child that shifted into that index: for children [timestamp, bubble,
    // name], removing index 1 moves name to 1, and it is kept.
    for (int i = 0; i < messageView.getChildCount(); i++) {
      int id = messageView.getChildAt(i).getId();
      if (id != R.id.timestamp && id != R.id.name) {
        messageView.removeViewAt(i--);
      }
    }

    MessageResource lastMessage = getLastMessageFromCursor(cursor);
    TextView timestamp = (TextView) view.findViewById(R.id.timestamp);
    // The first row always shows a timestamp. For a previous row at 10:00:00, a message at
    // 10:00:50 (a 50,000 ms gap) hides it, while one at 10:01:30 (90,000 ms) shows it.
    if (lastMessage == null ||
        message.timestamp - lastMessage.timestamp > MAX_TIMESTAMP_INTERVAL) {
      timestamp.setVisibility(View.VISIBLE);
      timestamp.setText(
        DateUtils.formatDateTime(context, message.timestamp,
          DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
    } else {
      timestamp.setVisibility(View.GONE);
    }

    view.setTag(R.id.tag_global_id, message.globalId);

    boolean isOutgoing = isOutgoing(message);
    switch (message.messageType) {
      case MessageResource.MESSAGE_TYPE_TEXT: {
        fillInTextMessageView(messageView, message, isOutgoing);
        break;
      }
      case MessageResource.MESSAGE_TYPE_VOICE: {
        fillInVoiceMessageView(messageView, message, isOutgoing);
        break;
      }
      default: {
        Log.wtf(LOG_PREFIX, "Unknown message type!");
      }
    }

    TextView nameView = (TextView) view.findViewById(R.id.name);
    nameView.setGravity(isOutgoing ? Gravity.RIGHT : Gravity.LEFT);
    nameView.setText(contactsHelper.getSenderName(message, this));
  }

  public void setCurrentlyPlaying(String globalId) {
    // This compares references, so any different String object triggers a refresh.
    // notifyDataSetChanged rebinds the visible rows so the playing icon moves.
    if (currentlyPlaying != globalId) {
      currentlyPlaying = globalId;
      notifyDataSetChanged();
    }
  }

  public boolean isCurrentlyPlaying(String globalId) {
    return globalId != null &&
      currentlyPlaying != null &&
      globalId.equals(currentlyPlaying);
  }

  private void fillInTextMessageView(ViewGroup view, MessageResource message,
                                     boolean isOutgoing) {
    layoutInflater.inflate(
      isOutgoing
        ? R.layout.outgoing_text_message
        : R.layout.incoming_text_message,
      view);
    TextView messageView = (TextView) view.findViewById(R.id.text);
    messageView.setText(message.body);

    // The activity's onItemClick treats a null audio tag as a text row and ignores the tap.
    view.setTag(R.id.tag_audio_file, null);
  }

  private void fillInVoiceMessageView(ViewGroup view, MessageResource message,
                                      boolean isOutgoing) {
    layoutInflater.inflate(
      isOutgoing
        ? R.layout.outgoing_voice_message
        : R.layout.incoming_voice_message,
      view);
    // Index 2 is the first view added by the inflate above, after the timestamp and name children
    // kept by bindView. When the message is not playing, the freshly inflated layout's default
    // image stays.
    ImageView imageView = (ImageView) view.getChildAt(2);
    if (isPlaying(message.globalId)) {
      imageView.setImageResource(
        isOutgoing
          ? R.drawable.outgoing_voice_playing
          : R.drawable.incoming_voice_playing);
    }

    view.setTag(R.id.tag_audio_file, message.globalId);
  }

  private boolean isPlaying(String globalId) {
    return currentlyPlaying != null &&
      currentlyPlaying.equals(globalId);
  }

  /**
   * A message is outgoing when its sender is the signed-in user, whose id comes from the activity.
   */
  private boolean isOutgoing(MessageResource message) {
    return userId.equals(message.fromUserId);
  }

  private MessageResource getMessageFromCursor(Cursor cursor) {
    return (MessageResource) DataResource.createDataResourceFromJSON(
      context,
      cursor.getString(cursor.
        getColumnIndex(Store.PAYLOAD)),
      cursor.getInt(cursor.
        getColumnIndex(Store.LOCAL_STATE)));
  }

  /**
   * Peeks at the previous row, then moves forward again so the cursor is back on the row
   * CursorAdapter is binding. Returns null on the first row.
   */
  private MessageResource getLastMessageFromCursor(Cursor cursor) {
    MessageResource message = null;
    if (!cursor.isFirst()) {
      cursor.moveToPrevious();
      message = getMessageFromCursor(cursor);
      cursor.moveToNext();
    }
    return message;
  }
}
