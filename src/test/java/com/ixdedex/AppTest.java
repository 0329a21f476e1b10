package com.ixdedex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixdedex.model.Client;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.ApiServer;

/**
 * Base of the app's tests: the replacement API server on the port the settings name, a fresh
 * cookie store, and a wait that idles the main looper while loopj answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = ApiServer.start(18080);
        }
        Client.reset();
    }

    /** Each test's application registers its plugins anew, so the event bus starts empty. */
    @After
    public void dropEventBus() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static MainApplication app() {
        return MainApplication.getInstance();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected static void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
