/*
 * Represents one chat message as a data resource, either text or voice, with sender names,
 * recipient name, group type and optional group metadata. Instances are built from fields, copied
 * under a new subtype, or rebuilt from a stored JSON payload. toJSON writes the same keys the JSON
 * constructor reads, so a saved message can be read back. A voice message points at a cache file
 * named after its global id. getFileSize reads that file when it exists and otherwise falls back
 * to the size recorded in the payload.
 */
package me.blip.store;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageResource extends DataResource {
  
  /**
   * Constant used to indicate an undefined groupType.
   */
  public static final int GROUP_TYPE_UNDEFINED = -1;
  /**
   * Constant used to indicate a one-to-one conversation.
   */
  public static final int GROUP_TYPE_ONE_TO_ONE = 0;
  /**
   * Constant used to indicate a broadcast.
   */
  public static final int GROUP_TYPE_BROADCAST = 1;
  /**
   * Constant used to indicate a group chat.
   */
  public static final int GROUP_TYPE_GROUP_CHAT = 2;
  
  // Constants that defines different types of payloads
  public static final int MESSAGE_TYPE_TEXT = 0;
  public static final int MESSAGE_TYPE_VOICE = 1;

  /**
   * These keys are shared by toJSON and the JSON constructor; renaming one changes the stored
   * format, so payloads saved under the old key would no longer parse.
   */
  public static final String TAG_FROM_NAME = "fromName";
  public static final String TAG_FROM_FIRST_NAME = "fromFirstName";
  public static final String TAG_FROM_LAST_NAME = "fromLastName";
  public static final String TAG_BODY = "message";
  public static final String TAG_MESSAGE_TYPE = "mtype";
  public static final String TAG_USER_ID = "uid";
  public static final String TAG_FILESIZE = "fileSize";
  public static final String TAG_TO_NAME = "toName";
  public static final String TAG_GROUP_METADATA = "groupMetadata";
  public static final String TAG_GROUP_TYPE = "groupType";
  
  public final String fromName;
  public final String fromFirstName;
  public final String fromLastName;
  public final int messageType;
  public final String body;  // Body is only valid if message type is 0
  public final File mediaFile;
  public final String fromUserId;
  public final String toName;
  public final GroupResource groupMetadata;
  /**
   * This is the only mutable field. Every constructor sets it, and the JSON constructor falls back
   * to one-to-one rather than undefined when the key is absent.
   */
  public int groupType;
  

  public MessageResource(Context context, int messageType, String fromUserId, String subtype,
      String fromName, String fromFirstName, String fromLastName, String body,
      String toName, int groupType, GroupResource groupMetadata) {
    super(TYPE_MESSAGE, subtype);
    this.fromName = fromName;
    this.messageType = messageType;
    this.groupType = groupType;
    this.body = body;
    this.fromUserId = fromUserId;
    this.fromFirstName = fromFirstName;
    this.fromLastName = fromLastName;
    // Any type other than text gets a cache path built from the inherited globalId, for example
    // cache dir /c and id m1 give /c/m1. This is only a path; the file need not exist yet.
    this.mediaFile =
        messageType == MESSAGE_TYPE_TEXT ? null : new File(context.getCacheDir() + "/" + globalId);
    this.toName = toName;
    this.groupMetadata = groupMetadata;
  }
  
  public MessageResource(Context context, String fromUserId, String subtype, String fromName,
      String fromFirstName, String fromLastName, String body, String toName, int groupType) {
    this(
        context, MESSAGE_TYPE_TEXT, fromUserId, subtype, fromName, fromFirstName, fromLastName,
        body, toName, groupType, null);
  }

  public MessageResource(Context context, String fromUserId, String subtype, String fromName,
      String fromFirstName, String fromLastName, String toName, int groupType) {
    // An empty body is passed rather than null, so toJSON still writes the message key that the
    // JSON constructor requires.
    this(context, MESSAGE_TYPE_VOICE, fromUserId, subtype, fromName, fromFirstName, fromLastName,
        "", toName, groupType, null);
  }
  
  public MessageResource(Context context, String fromUserId, String subtype, String fromName,
      String fromFirstName, String fromLastName, String toName, int groupType,
      GroupResource groupMetadata) {
    this(context, MESSAGE_TYPE_VOICE, fromUserId, subtype, fromName, fromFirstName, fromLastName,
        "", toName, groupType, groupMetadata);
  }
  
  /* Copy constructor */
  public MessageResource(MessageResource message, String subtype) {
    // This keeps the source's group metadata; the three-argument form swaps it.
    this(message, subtype, message.groupMetadata);
  }
  
  public MessageResource(MessageResource message, String subtype, GroupResource groupMetadata) {
    super(message, subtype);
    fromName = message.fromName;
    messageType = message.messageType;
    groupType = message.groupType;
    body = message.body;
    fromUserId = message.fromUserId;
    fromFirstName = message.fromFirstName;
    fromLastName = message.fromLastName;
    // The media path is shared with the source rather than rebuilt from this object's globalId.
    mediaFile = message.mediaFile;
    toName = message.toName;
    // Taken from the argument, so a caller can attach the metadata of a newly created group;
    // passing null drops it.
    this.groupMetadata = groupMetadata;
  }

  public MessageResource(Context context, JSONObject jsonPayload, int localState)
      throws JSONException {
    super(jsonPayload, localState);
    // getString throws JSONException when a key is missing, so these three keys, mtype, message
    // and uid are mandatory. groupType, groupMetadata and toName are optional.
    fromName = jsonPayload.getString(TAG_FROM_NAME);
    fromFirstName = jsonPayload.getString(TAG_FROM_FIRST_NAME);
    fromLastName = jsonPayload.getString(TAG_FROM_LAST_NAME);
    messageType = jsonPayload.getInt(TAG_MESSAGE_TYPE);
    groupType = jsonPayload.optInt(TAG_GROUP_TYPE, GROUP_TYPE_ONE_TO_ONE);
    // Group metadata is read for any group type that toJSON stored it with, such as a broadcast.
    if (jsonPayload.has(TAG_GROUP_METADATA)) {
      // optJSONArray yields null when the value is not an array, which leaves groupMetadata null
      // instead of failing.
      JSONArray userJSON = jsonPayload.optJSONArray(TAG_GROUP_METADATA);
      if (userJSON != null) {
        groupMetadata = new GroupResource(userJSON, subtype);
      } else {
        groupMetadata = null;
      }
    } else {
      groupMetadata = null;
    }
    body = jsonPayload.getString(TAG_BODY);
    fromUserId = jsonPayload.getString(TAG_USER_ID);
    // Unlike the field constructor, only voice gets a media file here; any other type reads back
    // with none.
    if (messageType == MESSAGE_TYPE_VOICE) {
      mediaFile = new File(context.getCacheDir() + "/" + globalId);
    } else {
      mediaFile = null;
    }
    if (jsonPayload.has(TAG_TO_NAME)) {
      toName = jsonPayload.getString(TAG_TO_NAME);
    } else {
      // A missing toName becomes an empty string, never null.
      toName = "";
    }
  }
  
  /**
   * Gets the attachment file size from {@link #mediaFile} if possible,
   * or otherwise parse the {@link #TAG_FILESIZE} attribute from {@link #payload}.
   * The latter is used whenever the attachment has not been downloaded
   * to disk.
   *
   * @return The file size of the media in bytes. Returns 0 if no media
   * is attached or if no file size was defined in {@link #payload}.
   */
  public int getFileSize() {
    // Text messages have no mediaFile and report 0 without touching the payload.
    int result = 0;
    if (mediaFile != null) {
      if (mediaFile.exists()) {
        // Once the file is downloaded, its real length wins over the recorded size; the long is
        // narrowed to int.
        result = (int) mediaFile.length();
      } else {
        try {
          // This parses the inherited raw payload string, so the result is whatever size the
          // toJSON that produced it recorded.
          result = new JSONObject(payload).getInt(TAG_FILESIZE);
        } catch (JSONException e) {
          // result will return 0;
        }
      }
    }
    return result;
  }

  @Override
  protected String toJSON() throws JSONException {
    JSONObject payload = new JSONObject();
    payload.put(TAG_FROM_NAME, fromName);
    payload.put(TAG_FROM_FIRST_NAME, fromFirstName);
    payload.put(TAG_FROM_LAST_NAME, fromLastName);
    payload.put(TAG_USER_ID, fromUserId);
    payload.put(TAG_BODY, body);
    payload.put(TAG_MESSAGE_TYPE, messageType);
    payload.put(TAG_GROUP_TYPE, groupType);
    if (mediaFile != null) {
      // Records the size at save time, so a copy whose file is not on disk can still report it
      // through getFileSize.
      payload.put(TAG_FILESIZE, getFileSize());
    }
    // Omitted when null; the JSON constructor then reads it back as an empty string.
    if (toName != null) {
      payload.put(TAG_TO_NAME, toName);
    }
    if (groupMetadata != null) {
      JSONArray userJSON = groupMetadata.getUserJSON();
      payload.put(TAG_GROUP_METADATA, userJSON);
    }
    // Adds the inherited common fields to the same object before it is serialised.
    addCommonJSON(payload);
    return payload.toString();
  }
}
