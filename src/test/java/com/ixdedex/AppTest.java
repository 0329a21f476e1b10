package com.ixdedex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Session;
import com.ixdedex.model.TOS;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;
import com.ixdedex.util.FavoriteManager;
import com.ixdedex.util.SongVoteManager;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.ApiServer;

/**
 * Base of the app's tests: the replacement API server on the port the settings name, a fresh
 * cookie store, and a wait that idles the main looper while loopj answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started once on the first test and kept for the rest of the run, so data the tests create on
     * it accumulates across tests.
     */
    protected static ApiServer server;
    /**
     * One pool is shared by every test and handed to the client, so the teardown can count the
     * requests still running.
     */
    private static final ThreadPoolExecutor requests = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    @Before
    public void startServer() {
        // Started only once, on the port the app's settings name.
        if (server == null) {
            server = ApiServer.start(18080);
        }
        Client.setThreadPool(requests);
        // Reset for each test, so cookies from an earlier test's session do not carry over.
        Client.reset();
    }

    /**
     * Requests still under way are answered within their own test. Each test's application
     * registers its plugins anew, so the event bus starts empty; the favourite and vote caches,
     * which outlive the application, start empty too.
     */
    @After
    public void finishRequestsAndDropEventBus() throws Exception {
        // First let the background requests finish, then idle so the callbacks they posted run
        // inside this test.
        await(() -> requests.getActiveCount() == 0);
        idle();
        clear(LocalBroadcastManager.class, "mInstance");
        clear(FavoriteManager.class, "manager");
        clear(SongVoteManager.class, "manager");
    }

    /**
     * Nulls a static field by reflection. On an instance field, set would throw
     * NullPointerException for the null target.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Signs in the seeded user with email and password, as the sign-in screen does. */
    protected static void signIn() throws Exception {
        // A one-slot array, because the handler may only capture effectively final variables.
        final Session[] signedIn = new Session[1];
        new PasswordSessionManager().login("listener@example.com", "secret", null, until(signedIn));
        await(() -> signedIn[0] != null);
    }

    /** Signs up and in a new account that accepted the current terms; returns its email. */
    protected static String signUp() throws Exception {
        final String[] tos = new String[1];
        TOS.getCurrent(app(), new API.ObjectResponseHandler<TOS>() {
            public void onSuccess(TOS result) { tos[0] = result.getVersion(); }
            public void onError(Throwable error) { fail(error.toString()); }
        });
        await(() -> tos[0] != null);
        // nanoTime gives each call a fresh name and email, so repeated sign-ups on the shared
        // server do not collide.
        final String name = "listener" + System.nanoTime();
        final Session[] signedIn = new Session[1];
        new PasswordSessionManager().signUp(name, name + "@example.com", "secret", 1990, tos[0], until(signedIn));
        await(() -> signedIn[0] != null);
        return name + "@example.com";
    }

    private static SessionManager.Handler until(final Session[] signedIn) {
        return new SessionManager.Handler() {
            public void onStart(SessionManager manager) {}
            public void onSuccess(SessionManager manager, Session session) { signedIn[0] = session; }
            public void onError(SessionManager manager, Throwable error) { fail(error.toString()); }
        };
    }

    protected static MainApplication app() {
        return MainApplication.getInstance();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep make the ten seconds. The condition is checked before the
        // first sleep.
        for (int i = 0; i < 500; i++) {
            // Idle first, so that callbacks already posted run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected static void idle() throws Exception {
        // Ten rounds of 20 ms, about 200 ms, let background threads post and the main looper run
        // what they posted. This is for places where no condition can be waited on.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
