/*
 * Drives the app under Robolectric by doing between user actions what the Android system would
 * otherwise do. The constructor resets the app's static singletons, starts the messaging server
 * and the contacts provider, and points AsyncTasks and the microphone at sources the tests
 * control. Actions such as click, hold, back, push and register each end in settle. settle
 * repeatedly idles the main looper, waits for background tasks, fires due alarms, runs started
 * services, answers account requests and moves the activity stack, until two rounds change
 * nothing.
 */
package me.blip;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;

import me.blip.c2dm.RegistrationService;
import me.blip.registration.AuthenticatorService;
import me.blip.store.EventStore;
import me.blip.store.NetworkBackedStore;
import me.blip.stubs.ContactsProvider;
import me.blip.stubs.MessagingServer;
import me.blip.sync.ContactsSyncService;
import me.blip.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the parts of Android that Robolectric leaves to its caller, for the start and the tests: it
 * runs the stand-in server and contacts provider, binds and starts the app's services, fires due
 * alarms, answers AccountManager.addAccount through the app's authenticator, runs background
 * tasks and the main looper, and keeps the activity stack.
 */
public class AndroidHost {
    /**
     * One activity on the stack. A requestCode below zero means that no result goes back to the
     * activity beneath it when this one finishes.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Frequency of the tone that the microphone source generates at 8000 samples a second.
     */
    public static final int TONE_HZ = 440;

    /**
     * Started in the constructor, which puts its address into NetworkClient.SERVER_ADDRESS.
     */
    public final MessagingServer server = new MessagingServer();
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for activities and services of other apps, which are not run here. */
    public final List<Intent> foreignIntents = new ArrayList<Intent>();
    /** What the app answered through AccountManager's authenticator response. */
    public final List<Bundle> accountManagerResults = new ArrayList<Bundle>();
    /**
     * Stays null until the user is registered and bindSyncService runs; start commands arriving
     * before then are consumed without running.
     */
    public SyncService syncService;

    /**
     * Top of the deque is the front activity, so push adds and peek or pop reach the front.
     */
    private final Deque<Entry> stack = new ArrayDeque<Entry>();
    /** AsyncTasks run one at a time, as on Android; pending counts those not yet done. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * pending is raised before the task is queued, so waitForBackground sees a task that the
     * worker has not picked up yet. It is lowered in finally, so a task that throws cannot hang
     * settle.
     */
    private final Executor background = task -> {
        pending.incrementAndGet();
        worker.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    };
    /**
     * Counts upward for each start command given to SyncService, e.g. 1, 2, 3.
     */
    private int startId = 0;

    /**
     * The resets come first so that nothing built later sees singletons left by an earlier host.
     */
    public AndroidHost() throws Exception {
        // Each host is a new process of the app, so the app's singletons start out empty.
        ReflectionHelpers.setStaticField(EventStore.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkBackedStore.class, "instance", null);
        ReflectionHelpers.setStaticField(Class.forName(
                "me.blip.sync.ContactsSyncService$ContactsSyncAdapter"), "instance", null);
        ReflectionHelpers.setStaticField(ContactsSyncService.class, "isSyncing", false);
        NetworkClient.SERVER_ADDRESS = server.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Routing AsyncTask through background lets settle wait for conversions and other tasks to
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The device plays any audio file, and its microphone hears a steady tone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample = 0;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Only whole 16-bit samples are produced; for example, a 1025-byte request is cut
                // to 1024 bytes.
                size -= size % 2;
                for (int i = offset; i < offset + size; i += 2, sample++) {
                    // A 440 Hz sine with amplitude 8000 within the signed 16-bit range, continuing
                    // across calls because sample lives in the source.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * sample / 8000));
                    // Low byte first, matching the little-endian PCM that AudioConverter declares
                    // to ffmpeg.
                    buffer[i] = (byte) value;
                    buffer[i + 1] = (byte) (value >> 8);
                }
                // 8000 samples of two bytes each make 16000 bytes a second, i.e. 16 bytes per
                // millisecond. For example, 1024 bytes sleep for 64 ms.
                try {
                    // 8000 samples of two bytes a second, as the microphone delivers them.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Holds a view down for the given time, as a finger would. */
    public void hold(View view, long millis) throws InterruptedException {
        // The event times are 0 and millis, so VoiceMessenger measures exactly millis however long
        // the real sleep takes. hold(view, 1000), for example, clears the 500 ms minimum.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The real sleep gives the recording thread time to fill the file.
        Thread.sleep(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /**
     * shutdownNow interrupts a running task, and no further task can be queued.
     */
    public void close() {
        worker.shutdownNow();
        server.stop();
    }

    /** Adds an address-book contact, as the Contacts app would. */
    public void addContact(String name, String... phoneNumbers) {
        // values is reused throughout. The raw-contact insert sees it empty, and each later insert
        // overwrites MIMETYPE and DATA1 but keeps RAW_CONTACT_ID.
        ContentValues values = new ContentValues();
        Uri rawContact = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        String rawContactId = rawContact.getLastPathSegment();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");
        values.put(ContactsContract.Data.DATA1, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        for (String phoneNumber : phoneNumbers) {
            values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");
            values.put(ContactsContract.Data.DATA1, phoneNumber);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /** Starts the activity that the manifest's launcher intent resolves to. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts an activity of this app on top of the stack, as a new task would. */
    public Activity start(Intent intent) {
        // -1 is the request code for a plain start, so no result is delivered when the activity
        // finishes.
        push(intent, -1);
        settle();
        return front();
    }

    public Activity front() {
        // Returns null on an empty stack, and the callers that dereference it then throw.
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Leaves the screen in front, as the back key does. */
    public void back() {
        front().onBackPressed();
        settle();
    }

    /**
     * Runs what is due until nothing more happens: the main looper, background tasks, started
     * services, account requests, and activities that were started or finished.
     */
    public void settle() {
        // Stops after two quiet rounds in a row or after 60 s. The second quiet round catches work
        // posted by the later steps of a round after that round's looper idle.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        int quietRounds = 0;
        while (quietRounds < 2 && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // |= evaluates every step each round, unlike ||, so one step's progress never skips
            // the others.
            boolean progress = waitForBackground();
            progress |= fireDueAlarms();
            progress |= runStartedServices();
            progress |= answerAddAccount();
            progress |= followActivities();
            quietRounds = progress ? 0 : quietRounds + 1;
        }
    }

    /** Creates SyncService once the user is registered and hands its binder to bindService. */
    private void bindSyncService() {
        // Runs at most once per host and only after registration, so activities set up earlier
        // bind to nothing.
        if (syncService == null && BlipMe.isUserRegistered(app)) {
            // Registering the binder makes the app's later bindService calls connect to this same
            // instance.
            syncService = Robolectric.buildService(SyncService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, SyncService.class),
                    syncService.onBind(new Intent(app, SyncService.class)));
        }
    }

    /**
     * Polls every 5 ms until no task is pending. It returns true if any was pending at the first
     * check.
     */
    private boolean waitForBackground() {
        boolean ran = false;
        while (pending.get() > 0) {
            ran = true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return ran;
    }

    /** Sends the PendingIntent of each alarm whose time has come (the app sets RTC alarms). */
    private boolean fireDueAlarms() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Compared with wall-clock time because the app sets RTC alarms.
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                // Cancelling first keeps the same alarm from firing again in the next round.
                alarmManager.cancel(alarm.operation);
                app.startService(shadowOf(alarm.operation).getSavedIntent());
                fired = true;
            }
        }
        return fired;
    }

    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        // Drains the started-service queue. Intents without a component are recorded as foreign,
        // and intents for services other than the two handled here are consumed without running.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran = true;
            ComponentName component = intent.getComponent();
            if (component == null) {
                foreignIntents.add(intent);
            } else if (component.getClassName().equals(SyncService.class.getName())) {
                if (intent.getExtras() == null) {
                    // Robolectric records bindService's intent here too: binding creates the
                    // service but sends it no start command.
                    continue;
                }
                bindSyncService();
                if (syncService != null) {
                    // onStartCommand runs synchronously on the test thread.
                    syncService.onStartCommand(intent, 0, ++startId);
                }
            } else if (component.getClassName().equals(RegistrationService.class.getName())) {
                // Builds a fresh RegistrationService for each intent and calls onHandleIntent
                // directly, so the work finishes before this loop continues.
                RegistrationService service =
                        Robolectric.buildService(RegistrationService.class, intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
        return ran;
    }

    /** Answers AccountManager.addAccount through the app's authenticator, as Android does. */
    private boolean answerAddAccount() {
        // Reads the shadow's private list of pending addAccount calls and answers one request per
        // call.
        List<?> requests = ReflectionHelpers.getField(
                shadowOf(AccountManager.get(app)), "addAccountOptionsList");
        if (requests.isEmpty()) {
            return false;
        }
        requests.remove(0);
        // Goes through the service's binder, as AccountManager would, so the app's Authenticator
        // handles the request.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get().onBind(null));
        try {
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                public void onResult(Bundle result) {
                    accountManagerResults.add(result);
                }

                public void onRequestContinued() {
                }

                public void onError(int errorCode, String errorMessage) {
                }
            }, BlipMe.APP_PACKAGE, null, null, new Bundle());
        } catch (android.os.RemoteException e) {
            throw new RuntimeException(e);
        }
        // The authenticator's own reply carries only the registration intent and is removed.
        // accountManagerResults therefore keeps only the answers that the registration screen
        // sends later.
        Intent intent = accountManagerResults.remove(accountManagerResults.size() - 1)
                .getParcelable(AccountManager.KEY_INTENT);
        // Started from the front activity, so followActivities picks it up in a later round.
        front().startActivity(intent);
        return true;
    }

    private boolean followActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        // Each started activity appears in both the for-result queue and the plain queue. The
        // matching plain entry is dropped so the two stay in step.
        while (!stack.isEmpty()
                && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            shadowOf(front()).getNextStartedActivity();
            changed = true;
            // Intents that resolve to no activity, or to another package, are recorded and not
            // run.
            ComponentName component = next.intent.resolveActivity(app.getPackageManager());
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                foreignIntents.add(next.intent);
            } else {
                // The current front is paused and stopped, as it is when covered, before the new
                // activity is set up on top.
                stack.peek().controller.pause().stop();
                push(next.intent.setComponent(component), next.requestCode);
            }
        }
        // Pops every finishing activity, so a chain of finished screens collapses in one pass.
        while (!stack.isEmpty() && front().isFinishing()) {
            changed = true;
            Entry finished = stack.pop();
            ShadowActivity shadow = shadowOf(finished.controller.get());
            // The shadow kept above still holds the result code and intent after destroy.
            finished.controller.pause().stop().destroy();
            if (!stack.isEmpty()) {
                // For example, if A started B with request code 7 and B finished with RESULT_OK, A
                // gets onActivityResult(7, RESULT_OK, data).
                if (finished.requestCode >= 0) {
                    shadowOf(front()).callOnActivityResult(finished.requestCode,
                            shadow.getResultCode(), shadow.getResultIntent());
                }
                // The newly exposed front runs restart and resume, as a screen that comes back
                // into view does.
                stack.peek().controller.restart().resume();
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        // Binding first lets the new activity find SyncService already bound.
        bindSyncService();
        // Implicit intents get the resolved component, because the activity class is loaded by
        // that component's class name.
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            // setup runs the activity through create, start and resume before it becomes the
            // front.
            stack.push(new Entry(Robolectric.buildActivity(activityClass, intent).setup(),
                    intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers a new user through the registration screens, as a person would, with a US number.
     * Ends on the screens that the first start after registration opens.
     */
    public void register(String firstName, String lastName, String phoneNumber) {
        launch();
        click(R.id.continue_button);
        type(R.id.first_name, firstName);
        type(R.id.last_name, lastName);
        type(R.id.phone_number, phoneNumber);
        click(R.id.continue_button);
        // The access code is the last word of the most recent SMS the server sent.
        String sms = server.outbox.get(server.outbox.size() - 1);
        type(R.id.access_code, sms.substring(sms.lastIndexOf(' ') + 1));
        click(R.id.continue_button);
    }

    /** Delivers a C2DM push to the app, as Google's service would. */
    public void push(String collapseKey, String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("collapse_key", collapseKey);
        // extras alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The receiver runs directly on the test thread, and settle then handles whatever it
        // started.
        new me.blip.c2dm.C2DMReceiver().onReceive(app, intent);
        settle();
    }

    /** Goes back until the screen in front is of the given class. */
    public Activity backTo(Class<? extends Activity> screen) {
        // Each back can finish the front screen, after which followActivities exposes the one
        // below.
        while (!screen.isInstance(front())) {
            back();
        }
        return front();
    }

    /** Clicks a view of the screen in front and lets the app react. */
    public void click(int id) {
        front().findViewById(id).performClick();
        settle();
    }

    /**
     * Unlike click, this does not settle, so any reaction to the change runs only at the next
     * settle.
     */
    public void type(int id, String text) {
        ((TextView) front().findViewById(id)).setText(text);
    }

    /** A row of a list, bound as the list would show it. */
    public static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts that the screen in front shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Hidden subtrees add nothing. Empty TextViews are skipped, and buttons count because they
        // are TextViews.
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
