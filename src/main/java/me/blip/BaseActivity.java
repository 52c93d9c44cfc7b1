/*
 * Base activity that records foreground and background events. onResume stores APP_IN_FOREGROUND
 * and onPause stores APP_IN_BACKGROUND through the EventStore obtained in onCreate. Each write
 * runs on an AsyncTask so storage access stays off the UI thread. Subclasses that call saveEvent
 * or saveEvents must do so after onCreate has set eventStore.
 */
package me.blip;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

import me.blip.store.EventStore;

public class BaseActivity extends Activity {
	private static final String LOG_PREFIX = BaseActivity.class.getSimpleName();
	private EventStore eventStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		eventStore = EventStore.getInstance(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		saveEvent(Events.APP_IN_FOREGROUND);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		saveEvent(Events.APP_IN_BACKGROUND);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Save event in device storage in the background.
	 * 
	 * @param event event type to save
	 */
	public void saveEvent(final int event) {
		AsyncTask<Void, Void, Void> saveEventTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				eventStore.saveEvent(event);
				return null;
			}
		};
		saveEventTask.execute((Void) null);
	}
	
	public void saveEvents(final List<Integer> events) {
		AsyncTask<Void, Void, Void> saveEventTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// All events go through one background task and are saved in list order.
				for (int event : events) {
					eventStore.saveEvent(event);
				}
				return null;
			}
		};
		saveEventTask.execute();
	}
}
