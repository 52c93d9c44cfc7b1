/*
 * Builds the app's standard alert dialogs from string resources: a delete confirmation that runs a
 * caller's listener, a plain alert, and an info dialog. Each method returns an unshown dialog, so
 * the caller must call show().
 */
package me.blip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    
    public static AlertDialog createDeletionConfirmDialog(Context context, int confirmTextResource, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(confirmTextResource);
        // Only the positive button runs the caller's listener; Cancel has a null listener and just
        // dismisses the dialog.
        builder.setPositiveButton(R.string.delete,
                onClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
    
    /** Basic alert dialog 
     * typically used for validation errors */
    public static AlertDialog createAlertDialog(Context context, int messageResource) {
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
	dialogBuilder.setTitle(android.R.string.dialog_alert_title);
	dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	dialogBuilder.setMessage(messageResource);
	dialogBuilder.setPositiveButton(android.R.string.ok, null);
	return  dialogBuilder.create();
    }
    
    /** Basic info dialog with title and message */
    public static AlertDialog createInfoDialog(Context context, int titleResource, int messageResource) {
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
	dialogBuilder.setTitle(titleResource);
	dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
	dialogBuilder.setMessage(messageResource);
	dialogBuilder.setPositiveButton(android.R.string.ok, null);
	return  dialogBuilder.create();
    }
    
}
