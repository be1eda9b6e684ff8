package jp.veltavia.sge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts SgeActivity as Android starts it and reads what the engine stand-in was told: it prints
 * one line per call on System.out, which is teed here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
    private static final List<String> lines = new ArrayList<>();
    /** The engine's answer: called with each line it is told, on the thread that told it. */
    static volatile Consumer<String> reply;

    static {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[engine] ")) {
                    synchronized (lines) {
                        lines.add(line.substring(9));
                    }
                    Consumer<String> answer = reply;
                    if (answer != null) answer.accept(line.substring(9));
                }
                super.println(line);
            }
        });
    }

    ActivityController<SgeActivity> controller;
    SgeActivity activity;
    SGE sge;

    @Before
    public void startApp() {
        clearEngine();
        controller = Robolectric.buildActivity(SgeActivity.class).setup();
        activity = controller.get();
        sge = activity.getSgeApp().getSGE();
    }

    @After
    public void stopApp() {
        reply = null;
        if (!activity.isFinishing()) controller.pause().stop().destroy();
    }

    static List<String> engine() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    static void clearEngine() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** The engine's handle as the listener calls carry it: "L H". */
    String self() {
        return sge.getSysEventNativeClassL() + " " + sge.getSysEventNativeClassH();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, with the main looper running, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle();
            sleep(5);
        }
    }

    /**
     * Runs an engine call on a thread of its own, as the engine makes it, while the main looper
     * runs; what the call throws fails the test.
     */
    static void fromEngine(Runnable call) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(call);
        thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        thread.start();
        await("engine call still blocked", () -> !thread.isAlive());
        if (failure.get() != null) throw new AssertionError("engine call failed", failure.get());
    }

    static void awaitEngine(String line) {
        await("engine never told: " + line, () -> engine().contains(line));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
