/*
 * Launcher activity that requires an account of type APP_PACKAGE in AccountManager; it also holds
 * the preference keys and contact data column names used elsewhere. onCreate starts account
 * creation when no account exists, or when an account exists but no password is stored, and writes
 * the ffmpeg binary to disk off the UI thread. onResume then skips one pass right after
 * registration starts, finishes if there is still no account, or otherwise opens the conversation
 * list for a result. The isRegistering flag links these steps: registerAccount sets it and the
 * next onResume clears it.
 */
package me.blip;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import me.blip.messenger.AudioConverter;

public class BlipMe extends Activity {
    
    /**Used to check if user has created an account or not*/
	public static final String APP_PACKAGE = "me.blip";
	
	/**
	 * Custom mime type for the app's contact data rows; the constants below map its fields onto
	 * the generic dataN columns.
	 */
	public static final String CONTACT_MIME_TYPE = "vnd.android.cursor.item/vnd.me.blip.profile";
	public static final String PHONE_NUMBER_COL = "data5";
	public static final String FULL_NAME_COL = "data1";
	public static final String BUTTON_TEXT_COL = "data2";
	public static final String BUTTON_SUBTEXT_COL = "data3";
	public static final String USER_ID_COL = "data4";
	
    public static final String SP_SUPPORT_EMAIL_KEY = "support_email";
	public static final String SP_PHONE_NUMBER_KEY = "phone_number";
	public static final String SP_FULL_NAME_KEY = "full_name";
	public static final String SP_FIRST_NAME_KEY = "first_name";
	public static final String SP_LAST_NAME_KEY = "last_name";
	public static final String SP_USER_ID_KEY = "user_id";
	public static final String SP_ACCESS_CODE_KEY_PREFIX = "access_code_";
	public static final String SP_NDC_KEY = "area_code";
	public static final String SP_REGION_KEY = "region";
	public static final String SP_MAX_DB_TIMESTAMP_KEY = "last_download";
	public static final String SP_PASSWORD_KEY = "password";
	public static final String SP_INSTALL_REFERRER_KEY = "referrer";
	public static final String SP_SPEAKER_KEY = "speaker";
	public static final String SP_HAS_FETCHED_MESSAGES = "fetched_messages";
	public static final String SP_FIRST_CONTACT_SYNC = "first_contact_sync";
	public static final String SP_ALLOW_CALL_KEY = "allow_call";

	public static final String SP_C2DM_REGISTRATION_ID = "registration_id";
	public static final String SP_C2DM_REGISTRATION_BACKOFF = "reg_backoff";
	
	private boolean isRegistering = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!isUserRegistered(this)) {
			registerAccount();
		}
		else
		{
			SharedPreferences sp = getSharedPreferences(APP_PACKAGE, Context.MODE_PRIVATE);
			String password = sp.getString(SP_PASSWORD_KEY, null);
			if (password == null) {
				Toast.makeText(this, R.string.dont_clear_data, Toast.LENGTH_LONG).show();
				registerAccount();
			}
		}

		// write  ffmpeg executable file on disk
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AudioConverter.writeFFMPEGBin(BlipMe.this);
				return null;
			}
		}.execute((Void) null);
	}

    @Override
	protected void onResume() {
		super.onResume();
		
		// Right after registerAccount, the first onResume only clears the flag; when the
		// add-account screen returns, the next onResume checks for the account again.
		if (isRegistering)
			isRegistering = false;
		else if (!isUserRegistered(this))
			finish();
		else if (!isFinishing())
		{
			Intent intent = new Intent(this, ConversationListActivity.class);
			startActivityForResult(intent, 0);
		}		
	}
		
	
	public static boolean isUserRegistered(Context context)
	{
		// True when at least one account of this type exists.
		return (AccountManager.get(context).getAccountsByType(APP_PACKAGE).length > 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // finish() makes isFinishing() true, so the onResume that follows does not open the
	    // conversation list again, and leaving that list closes the app.
	    if (resultCode == RESULT_CANCELED)
			finish();
	}
	
	private void registerAccount() 
	{
		isRegistering = true;
		
		AccountManager accountManager = AccountManager.get(this);
		// Passing the activity lets AccountManager start the authenticator's add-account screen
		// itself.
		accountManager.addAccount(APP_PACKAGE,
				null, null, null, this, null, null);
	}
}
