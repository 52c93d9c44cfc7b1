package me.blip.registration;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

import me.blip.BaseActivity;
import me.blip.BlipMe;
import me.blip.DialogHelper;
import me.blip.Events;
import me.blip.R;
import me.blip.Utils;

/**
 * Each registration screen is a new instance of this activity, chosen by the "screen" extra and
 * started for a result by the previous screen. A successful last screen unwinds the whole chain.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener,
        SMSAuthenticator.OnRegister {
    private static final String LOG_PREFIX = "RegistrationActivity";

    private static final String SCREEN_NUMBER_EXTRA = "screen";
    private static final String PHONE_NUMBER_EXTRA = "phone_number";

    // Number of the screen that we're showing
    private int screen_number;

    // SMSAuthenticator used for the current screen
    private SMSAuthenticator authenticator;

    // List of country calling codes
    private CountryCallingCodeList callingCodes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the screen number from an intent extra
        Intent intent = getIntent();
        // With no extra, this is the first launch, so the flow starts at screen 1.
        screen_number = intent.getIntExtra(SCREEN_NUMBER_EXTRA, 1);

        // Setup the next screen in the registration process
        switch (screen_number) {
        case 1:
            if (!verifyNoExistingAccount()) {
                // Only one new account should be registered
                Toast toast = Toast.makeText(this, R.string.one_account,
                        Toast.LENGTH_LONG);
                toast.show();
                finish();
            } else {
                setupScreen1();
            }
            break;
        case 2:
            setupScreen2();
            break;
        case 3:
            setupScreen3();
            break;
        default:
            Log.wtf(LOG_PREFIX, "Unknown screen: " + screen_number);
            finish();
        }
    }

    /*
     * Check if the current system already contains a blip account. A blip
     * account is considered to exist only if the blip preferences specify a
     * password AND the AccountManager has a blip account registered.
     *
     * If such an account exists, false is returned.
     *
     * Otherwise, any blip accounts in the AccountManager are removed and
     * true is returned.
     */
    private boolean verifyNoExistingAccount() {
        boolean stored_credentials;
        SharedPreferences prefs = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        String password = prefs.getString(BlipMe.SP_PASSWORD_KEY, null);
        if (password != null) {
            stored_credentials = true;
        } else {
            stored_credentials = false;
        }
        boolean accounts_credentials = false;
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType(BlipMe.APP_PACKAGE);
        // A stored password without an account, or an account without a password, counts as a
        // leftover from an unfinished registration. Such accounts are removed so registration can
        // start over.
        if (stored_credentials && accounts.length > 0) {
            accounts_credentials = true;
        } else {
            // Remove any existing accounts
            for (Account a : accounts) {
                // Removal is not waited for, since no callback is given.
                manager.removeAccount(a, null, null);
            }
        }
        return !accounts_credentials;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // authenticator stays null when the activity finished before any screen was set up, e.g.
        // an existing account or an unknown screen number.
        if (authenticator != null) {
            authenticator.close();
        }
    }

    private void setupScreen1() {
        setContentView(R.layout.registration_1);

        // Log info for production funnels
        saveEvent(Events.REGISTRATION_BEGAN);

        // Get the referrer saved in the preferences
        String referrer = "no referrer";
        SharedPreferences prefs = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        // When nothing is saved, the placeholder text is what getWelcomeText receives.
        referrer = prefs.getString(BlipMe.SP_INSTALL_REFERRER_KEY, referrer);
        if (referrer != "no referrer") {
            // Discard the saved referrer once it has been read
            prefs.edit().remove(BlipMe.SP_INSTALL_REFERRER_KEY).commit();
        }

        // Get the welcome text, passing along the referrer
        authenticator =
                new SMSAuthenticator(this, "", "", "");
        // The credentials are empty because nothing about the user is known yet on screen 1.
        authenticator.getWelcomeText(referrer);
    }

    private void setupScreen2() {
        // Initialize a PhoneNumberUtil
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();

        setContentView(R.layout.registration_2);

        // Attempt to get the country region code from the SIM
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM, network and locale give ISO country codes. They are upper-cased to match
        // libphonenumber's region codes and the list entries. Each source is tried only when the
        // previous one gave an empty string.
        String region = tm.getSimCountryIso().toUpperCase();
        // Use the network ISO as a backup
        if (region.equals("")) {
            region = tm.getNetworkCountryIso().toUpperCase();
        }
        // As a last resort, use the system locale
        if (region.equals("")) {
            region = Locale.getDefault().getCountry().toUpperCase();
        }
        // Fall back to the US if we er still er... fail
        if (region.equals("")) {
            region = "US";
        }

        // Create the list of countries for the spinner, initially with the
        // one country code that we have
        // If anything goes wrong with adding all country codes to the
        // spinner, we don't want to lose the spinner entirely.
        if (callingCodes == null) {
            // A one-entry list gives the spinner a valid selection right away. The full list
            // replaces it when the background build finishes.
            callingCodes = new CountryCallingCodeList(new String[] { region });
            setupCountrySpinner(callingCodes, region);

            // Build the full list asynchronously
            new AsyncTask<String, Void, CountryCallingCodeList>() {
                private String region;
                @Override
                protected CountryCallingCodeList doInBackground(String... region) {
                    this.region = region[0];
                    // Builds names and codes for every supported region. It runs off the UI thread
                    // so the screen appears before that work is done.
                    return new CountryCallingCodeList();
                }
                @Override
                protected void onPostExecute(CountryCallingCodeList callingCodes) {
                    // The field must always be the list behind the spinner's adapter.
                    // verifyAndSaveUserData turns the selected position into a region through it.
                    RegistrationActivity.this.callingCodes = callingCodes;
                    setupCountrySpinner(callingCodes, region);
                }
            }.execute(region);
        }

        // Initialize phoneNumber from the number if we can see it
        PhoneNumber phoneNumber = null;
        try {
            String line1 = tm.getLine1Number();
            // When the line 1 number can't be parsed for this region, phoneNumber stays null and
            // the field is left empty.
            phoneNumber = pnu.parse(line1, region);
        } catch (NumberParseException e) {
            // No usable line 1 number
        }

        EditText editTextView = (EditText)findViewById(R.id.phone_number);

        // Use libphonenumber to set the phone number hint
        PhoneNumber exampleMobile =
                pnu.getExampleNumberForType(region, PhoneNumberType.MOBILE);
        // libphonenumber returns null when it has no mobile example for the region. The hint is
        // then left unset.
        if (exampleMobile != null) {
            String example_number = pnu.format(exampleMobile, PhoneNumberFormat.NATIONAL);
            Resources res = getResources();
            editTextView.setHint(res.getString(R.string.example_number, example_number));
        }

        // If we can see the user's phone number, prepopulate the text field
        if (phoneNumber != null) {
            editTextView.setText(pnu.format(phoneNumber,
                    PhoneNumberFormat.NATIONAL));
        }

        // Get the enter phone number text, use empty credentials because
        // they don't yet exist
        authenticator = new SMSAuthenticator(this, "", "", "");
        authenticator.getEnterPhoneText();
    }


    private void setupCountrySpinner(CountryCallingCodeList callingCodes,
            String region) {
        // Add all the countries to the country/region spinner
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_item,
                        callingCodes.getDisplayNames());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner)findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        if (!region.equals("")) {
            spinner.setSelection(callingCodes.getRegionIndex(region));
        }
        EditText editTextView =
            (EditText)findViewById(R.id.phone_number);
        // Update our phone number hint depending on the region
        spinner.setOnItemSelectedListener(
                new CountrySpinnerListener(editTextView, callingCodes));
    }


    private void setupScreen3() {
        SharedPreferences prefs = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);

        // Get the phone number from the intent extras
        Intent intent = getIntent();
        // This is the E.164 number that screen 2 put in the extras.
        String phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);

        // Setup a new authenticator for this phone number
        authenticator = new SMSAuthenticator(this, phoneNumber,
                prefs.getString(BlipMe.SP_FIRST_NAME_KEY, null),
                prefs.getString(BlipMe.SP_LAST_NAME_KEY, null));

        // prefs_access_code is true when a code has already been generated
        // for the user's phone number
        String prefs_access_code = BlipMe.SP_ACCESS_CODE_KEY_PREFIX + phoneNumber;
        // The flag is set only in onSuccess. After a cancel or a failure, the next visit asks
        // again.
        if (!prefs.getBoolean(prefs_access_code, false)) {
            // Request that the auth server generate an access code,
            // showing a progress dialog meanwhile
            final ProgressDialog dialog = ProgressDialog.show(this, "",
                    getString(R.string.generating_access_code), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // If the dialog is cancelled, go back to the
                            // previous screen
                            RegistrationActivity.this.setResult(RESULT_CANCELED);
                            RegistrationActivity.this.finish();
                        }
            });

            // Request an access code from the server
            authenticator.requestAccessCode(new SMSAuthenticator.OnGenerateAccessCode() {
                @Override
                public void onSuccess(boolean allow_call, String support_email) {
                    dialog.dismiss();
                    prefs.edit()
                    // Setting prefs_access_code to true to prevent un-necessarily
                    // calling requestAccessCode in the future
                    .putBoolean(prefs_access_code, true)
                    // allow_call is used to show the "Call" button on
                    // the no access code dialog
                    .putBoolean(BlipMe.SP_ALLOW_CALL_KEY, allow_call)
                    .putString(BlipMe.SP_SUPPORT_EMAIL_KEY, support_email)
                    .commit();
                }
                @Override
                public void onFailure() {
                    dialog.dismiss();
                    Toast toast = Toast.makeText(RegistrationActivity.this,
                            R.string.network_error, Toast.LENGTH_LONG);
                    toast.show();
                    RegistrationActivity.this.setResult(RESULT_CANCELED);
                    RegistrationActivity.this.finish();
                }
            });
        }
        // The layout is shown in every case. While a request runs, the progress dialog sits on top
        // of it.
        setContentView(R.layout.registration_3);
    }

    /**
     * Verify the user data from screen 2, and save it in SharedPreferences.
     *
     * @return The user's phone number in E164 format, if it is valid.
     * Otherwise, null is returned.
     */
    private String verifyAndSaveUserData() {
        // Get the user's first and last name
        String first_name = ((EditText)findViewById(R.id.first_name)).
                getText().toString();
        String last_name = ((EditText)findViewById(R.id.last_name)).
                getText().toString();
        String full_name = null;

        // If both names are given, they are joined with a space. If only one is given, it needs at
        // least 2 characters. For example, "A" and "B" give "A B", "Al" alone is accepted, and "A"
        // alone is rejected.
        if (first_name.length() > 0 && last_name.length() > 0) {
            full_name = first_name + " " + last_name;
        } else if (first_name.length() >= 2 && last_name.length() == 0) {
            full_name = first_name;
        } else if (first_name.length() == 0 && last_name.length() >= 2) {
            full_name = last_name;
        } else {
            showInvalidNameAlert();
            return null;
        }

        // Initialize a PhoneNumberUtil
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();

        // Get the user's phone number and country code
        String phone_number = ((EditText)findViewById(R.id.phone_number))
                .getText().toString();

        Spinner spinner = (Spinner)findViewById(R.id.spinner);
        // The spinner position is looked up in callingCodes, which must be the list the adapter
        // shows.
        String region = callingCodes.getRegion(spinner.getSelectedItemPosition());

        try {
            PhoneNumber number = pnu.parse(phone_number, region);
            // parse accepts many strings that aren't real numbers. isValidNumber also checks
            // length and prefixes for the region.
            if (!pnu.isValidNumber(number)) {
                showInvalidNumberAlert();
                return null;
            }
            // Stored and passed on in E.164 form, e.g. "+14155550123". The later screens and the
            // account name use this form.
            phone_number = pnu.format(number, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Log.e(LOG_PREFIX, "Unable to parse phone number: " + phone_number);
            showInvalidNumberAlert();
            return null;
        }

        // Save the user's data to 'prefs'
        SharedPreferences prefs = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor writablePrefs = prefs.edit();
        writablePrefs.putString(BlipMe.SP_FIRST_NAME_KEY, first_name);
        writablePrefs.putString(BlipMe.SP_LAST_NAME_KEY, last_name);
        writablePrefs.putString(BlipMe.SP_FULL_NAME_KEY, full_name);
        writablePrefs.putString(BlipMe.SP_PHONE_NUMBER_KEY, phone_number);
        writablePrefs.putString(BlipMe.SP_REGION_KEY, region);
        writablePrefs.putString(BlipMe.SP_NDC_KEY,
                Utils.getNDC(phone_number, region));
        writablePrefs.commit();

        return phone_number;
    }

    private void verifyAccessCode() {
        // Get the access code from the user
        String code = ((EditText)findViewById(R.id.access_code)).
                getText().toString();

        // A blank submission is only logged. Nothing is sent and no alert is shown.
        if (code.length() == 0) {
            // Only log the blank submission
            saveEvent(Events.REGISTRATION_NO_CODE_PRESSED);
            return;
        }

        // Attempt to authenticate using the access code
        authenticator.authenticate(code, this);
    }

    @Override
    public void onClick(View v) {
        // Create a new intent describing the next part of the registration
        // process, and how the user got there.
        Intent intent = new Intent(this, RegistrationActivity.class);
        // The next screen is the same activity with the next screen number.
        intent.putExtra(SCREEN_NUMBER_EXTRA, screen_number+1);
        Intent oldIntent = getIntent();
        // The authenticator response is passed from screen to screen so the last screen can report
        // the new account.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                (Parcelable)oldIntent.getParcelableExtra(
                        AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        boolean skip_intent_transition = false;

        // Log certain information...
        // ... For accounting how many users get each screen 
        switch (screen_number) {
        case 1:
            saveEvent(Events.REGISTRATION_INITIAL_CONTINUE_PRESSED);
            break;
        case 2:
            String phoneNumber = verifyAndSaveUserData();

            // If verifyAndSaveUserData() fails, don't go any further
            if (phoneNumber == null) {
                // Stays on screen 2. The alert has already been shown.
                return;
            }

            saveEvent(Events.REGISTRATION_GET_ACCESS_CODE_PRESSED);

            // Set the phone number in the next intent's extras
            intent.putExtra(PHONE_NUMBER_EXTRA, phoneNumber);

            break;
        case 3:
            // Handle the buttons on the access code screen
            switch (v.getId()) {
            case R.id.continue_button:
                // Handle the 'continue' button specially
                verifyAccessCode();
                // Continue doesn't open a new screen. The result arrives through onAuthenticate or
                // onFailure.
                skip_intent_transition = true;
                break;
            case R.id.no_code_tip:
                showNoCodeDialog();
                skip_intent_transition = true;
                break;
            }
            break;
        }
        // Transition immediately to the next registration screen
        if (!skip_intent_transition) {
            // The request code is not checked in onActivityResult.
            startActivityForResult(intent, 0);
        }
    }

    private void showNoCodeDialog() {
        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_access_code);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        View dialog_layout = getLayoutInflater().
                inflate(R.layout.no_code_dialog, null);
        builder.setPositiveButton(R.string.close, null);

        // Set the call and email support options
        final SharedPreferences prefs =
                getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        boolean allow_call = prefs.getBoolean(BlipMe.SP_ALLOW_CALL_KEY, false);
        final String support_email =
                prefs.getString(BlipMe.SP_SUPPORT_EMAIL_KEY, null);
        // The call option wins over email. At most one of the two is offered.
        if (allow_call) {
            // Show a 'Call' button and some description
            dialog_layout.findViewById(
                    R.id.call_text).setVisibility(View.VISIBLE);
            builder.setNegativeButton(R.string.call,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    authenticator.callWithAccessCode();
                    // Hide the call option for the future
                    prefs.edit().putBoolean(BlipMe.SP_ALLOW_CALL_KEY, false).commit();
                }
            });
        } else if (support_email != null && !support_email.equals("")) {
            // Show the email button and some description
            dialog_layout.findViewById(
                    R.id.email_text).setVisibility(View.VISIBLE);
            builder.setNeutralButton(R.string.email_support,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Launch an email intent
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("plain/text");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[] { support_email });
                    email.putExtra(Intent.EXTRA_SUBJECT,
                            "Unable to get access code.");
                    Intent intent = RegistrationActivity.this.getIntent();
                    String phone_number =
                            intent.getStringExtra(PHONE_NUMBER_EXTRA);
                    email.putExtra(Intent.EXTRA_TEXT, "I'm unable to get an access code "+
                            "for "+phone_number+". I'm using blip.me for android.");
                    startActivity(email);
                }
            });
        }
        builder.setView(dialog_layout);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void showInvalidNumberAlert() {
        saveEvent(Events.REGISTRATION_ERROR_ENCOUNTERED);
        AlertDialog dialog =
                DialogHelper.createAlertDialog(this, R.string.invalid_phone);
        dialog.show();
    }

    /**
     * The user has entered an invalid name. Show a dialog to this effect,
     * and log it in an event stream
     */
    private void showInvalidNameAlert() {
        saveEvent(Events.REGISTRATION_ERROR_ENCOUNTERED);
        AlertDialog dialog =
                DialogHelper.createAlertDialog(this, R.string.invalid_name);
        dialog.show();
    }

    private void setAuthenticatorResponse() {
        // Get the phone number from the intent extras
        Intent intent = getIntent();
        String phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);

        // Create a new account for the phone number in the AccountManager
        Account account = new Account(phoneNumber, BlipMe.APP_PACKAGE);
        AccountManager manager = AccountManager.get(this);
        // Returns false when the account could not be added, e.g. when it already exists. No
        // response is sent to the framework then.
        boolean success = manager.addAccountExplicitly(account, null, null);

        // Notify the Account Authenticator framework
        Bundle extras = getIntent().getExtras();
        if (extras != null && success) {
            AccountAuthenticatorResponse response =
                (AccountAuthenticatorResponse) extras.getParcelable(
                    AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            response.onResult(result);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the created sub-activity didn't return cancelled, it means that
        // the user registered! So, propagate their RESULT_OK, and finish().
        if (resultCode != RESULT_CANCELED) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onAuthenticate(String user_id, String password) {
        // Save the user id and password to 'prefs'
        SharedPreferences prefs = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor writablePrefs = prefs.edit();
        writablePrefs.putString(BlipMe.SP_USER_ID_KEY, user_id);
        // The stored password is what verifyNoExistingAccount checks to detect a finished
        // registration.
        writablePrefs.putString(BlipMe.SP_PASSWORD_KEY, password);
        writablePrefs.commit();

        // The result must be set before finish so the parent screens unwind.
        setResult(RESULT_OK);
        setAuthenticatorResponse();
        finish();
    }

    @Override
    public void onFailure() {
        saveEvent(Events.REGISTRATION_ACCESS_CODE_DENIED);
        AlertDialog dialog =
                DialogHelper.createAlertDialog(this, R.string.bad_access_code);
        dialog.show();
    }


    private class CountrySpinnerListener implements OnItemSelectedListener {
        private final EditText phoneNumberField;
        private final CountryCallingCodeList callingCodes;

        public CountrySpinnerListener(EditText phoneNumberField,
                CountryCallingCodeList callingCodes) {
            this.phoneNumberField = phoneNumberField;
            this.callingCodes = callingCodes;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                long id) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            // pos indexes the list this listener was built with, which matches the adapter it was
            // set alongside.
            String region = callingCodes.getRegion(pos);
            PhoneNumber exampleMobile =
                    pnu.getExampleNumberForType(region,
                            PhoneNumberType.MOBILE);
            if (exampleMobile != null) {
                String example_number = pnu.format(exampleMobile,
                        PhoneNumberFormat.NATIONAL);
                Resources res = getResources();
                phoneNumberField.setHint(res.getString(
                        R.string.example_number, example_number));
            } else {
                // The hint is cleared so the previous region's example isn't left behind.
                phoneNumberField.setHint("");
            }
        }

        public void onNothingSelected(AdapterView<?> view) {
            // Do nothing.
        }
    }
}
