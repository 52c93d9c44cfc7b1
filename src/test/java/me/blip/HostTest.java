/*
 * Gives every subclass a new AndroidHost before each test and closes it afterwards, so server,
 * contacts and app state never carry from one test to the next.
 */
package me.blip;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test in a new AndroidHost, with the stand-in server and contacts provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AndroidHost host;

    @Before
    public void startHost() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void closeHost() {
        host.close();
    }
}
