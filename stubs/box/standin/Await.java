/*
 * Test support for the stand-ins' users: waits for a condition while the app's main looper runs,
 * since the app's own threads (player commands, downloads, the agent) answer in real time.
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Await {
    private Await() {}

    /** Runs what is due on the main looper until done, for up to 10 s of real time. */
    public static void until(BooleanSupplier done) {
        loop(done, 0);
    }

    /** Like until, with 50 ms of the app's clock passing at each look. */
    public static void ticking(BooleanSupplier done) {
        loop(done, 50);
    }

    /** Lets ms of the app's clock pass on the main looper, 50 ms at a time. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void loop(BooleanSupplier done, long tick) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            if (tick > 0) {
                idle(tick);
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
