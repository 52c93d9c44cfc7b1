/*
 * Keeps the C2DM permission string in a nested class, laid out like Android's Manifest.permission.
 */
package me.blip;

/** Holds the app's custom C2DM message permission name. */
public final class Manifest  {
    public static final class permission {
	public static final String C2D_MESSAGE="me.blip.permission.C2D_MESSAGE";
    }
}
