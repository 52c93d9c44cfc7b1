/*
 * Holds a voice message that is still waiting for its group to be created, together with the
 * selected contacts, and marks itself with the pending local state. Once a group id is known,
 * getMessageResource turns it into a plain message copy whose local state is reset, optionally
 * under that group id with the group's metadata.
 */
package me.blip.store;

import android.content.Context;

import java.util.Set;

public class PendingMessageResource extends MessageResource {
  
  private final Set<ContactResource> contacts;
  private final Context context; 

  public PendingMessageResource(Context context, String fromUserId,
      String subtype, String fromName, String fromFirstName, String fromLastName,
      String toName, int groupType, Set<ContactResource> contacts) {
    super(context, fromUserId, subtype, fromName, fromFirstName, fromLastName, toName, groupType);
    this.contacts = contacts;
    // Pending local state
    setLocalState(PENDING);
    this.context = context;
  }
  
  public MessageResource getMessageResource() {
    MessageResource message = new MessageResource(this, subtype);
    message.setLocalState(0);
    return message;
  }
  
  public MessageResource getMessageResource(String groupId, GroupResource groupMetadata) {
    // The group id becomes the copy's subtype, replacing the pending subtype.
    MessageResource message = new MessageResource(this, groupId, groupMetadata);
    message.setLocalState(0);
    return message;
  }
  
  public Set<ContactResource> getContacts() {
    return contacts;
  }
}
