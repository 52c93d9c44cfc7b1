/*
 * Immutable value holding a contact's name, user id and list position; the shorter constructors
 * use -1 for no position and an empty string for no user id. equals compares all three fields, and
 * hashCode hashes the toString text, which contains the same three fields, so equal objects get
 * equal hashes.
 */
package me.blip;

public class ContactInfo {
	public final String name;
	public final String userId;
	public final int contactListPosition;

	public ContactInfo(String name, String userId, int contactListPosition) {
		this.name = name;
		this.userId = userId;
		this.contactListPosition = contactListPosition;
	}
	
	public ContactInfo(String name, String userId) {
		this(name, userId, -1);
	}
	
	public ContactInfo(String name, int contactListPosition) {
		this(name, "", contactListPosition);
	}
	
	public ContactInfo(String name) {
		this(name, "", -1);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactInfo)) {
			return false;
		}
		ContactInfo that = (ContactInfo)o;
		return this.name.equals(that.name) && 
			this.userId.equals(that.userId) &&
			this.contactListPosition == that.contactListPosition;
	}
	
	@Override
	public String toString() {
		return "Name: " + name + "\t" + "UserId: " + userId + "\t" + "Position: " + contactListPosition;
	}
	
    @Override
    public int hashCode() 
    {
          return this.toString().hashCode();
    }	
}
