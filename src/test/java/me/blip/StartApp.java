/*
 * Creates an AndroidHost and launches the app. It then prints the front activity's class name and
 * every text in its decor view, one per line, before closing the host.
 */
package me.blip;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: starts the app in Robolectric with the stand-in server and contacts
 * provider, and prints the screen in front. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The host is built directly here, not through HostTest.
        AndroidHost host = new AndroidHost();
        Activity front = host.launch();
        System.out.println("Screen: " + front.getClass().getName());
        for (String text : AndroidHost.texts(front.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        host.close();
    }
}
