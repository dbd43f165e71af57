/*
 * Blocks the test thread until a condition holds, idling Robolectric's paused main looper between
 * checks so that main-thread callbacks can run. await subscribes to a Single and uses the same
 * loop to wait for its value or its error.
 */
package link.zhidou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.core.Single;

/**
 * Waits for work that answers on the main thread, running the paused main looper meanwhile.
 */
public final class Await {

    public static void until(BooleanSupplier condition) {
        // Gives up with an AssertionError after ten seconds of wall-clock time, checking every 10
        // ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs tasks posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Single's value, or its error thrown as it came. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Single<T> single) {
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        single.subscribe(result::set, error::set);
        // RxJava 3 does not let a Single emit null, so a non-null slot marks completion.
        until(() -> result.get() != null || error.get() != null);
        // Runtime errors are rethrown unchanged so tests can assertThrows on their type, such as
        // HttpException; checked ones are wrapped.
        if (error.get() instanceof RuntimeException) {
            throw (RuntimeException) error.get();
        } else if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return (T) result.get();
    }
}
