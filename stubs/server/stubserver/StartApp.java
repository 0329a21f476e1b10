// The start command (README): runs the replacement API server and the app's launcher under Robolectric.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixdedex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: the replacement API server on localhost:18080, then the launcher
 * MainActivity under Robolectric (the phone's stand-in), printing the screen it reached.
 */
public final class StartApp {

    public static void main(String[] args) {
        ApiServer server = ApiServer.start(18080);
        Result result = JUnitCore.runClasses(Launch.class);
        server.stop();
        if (!result.wasSuccessful()) {
            System.out.println("Start failed: " + result.getFailures());
            System.exit(1);
        }
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
            System.out.println("Reached screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> classOf(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
