/*
 * Starts SgeActivity through EngineTest and checks what SGE does on the host side: the lines the
 * engine is told at start, pause and finish, orientation and device queries, battery and network
 * broadcasts until they are unregistered, clipboard and window flags, system bar flags, and
 * browser callbacks. Tests read the engine's log through engine(), usually after clearEngine() so
 * only their own lines count. Calls the engine would make from its own thread go through
 * fromEngine. Broadcasts and new intents are followed by idle() so the main looper delivers them
 * before the log is read.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class AppTest extends EngineTest {
    /**
     * Builds the line the engine gets for a state change: 'IABA', the handle from self(), then the
     * code. With handle '5 6' and code 2 it gives 'IABA 5 6 2 bytes=null'.
     */
    private String state(int state) {
        return "IABA " + self() + " " + state + " bytes=null";
    }

    @Test
    public void startShowsTheGlViewAndStartsTheEngine() {
        // The content view's first child is a FrameLayout, and that layout's first child must be
        // the same GLView object SGE hands out, not just an equal one.
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout layout = (FrameLayout) content.getChildAt(0);
        assertSame(sge.getView(), layout.getChildAt(0));
        // The first engine line must name a path ending in libapp.so and a signed integer after
        // the arrow; the line itself is the failure message, so a mismatch shows what came
        // instead.
        assertTrue(engine().get(0), engine().get(0).matches("onCreate .*/libapp\\.so -> -?\\d+"));
        assertEquals("onStart", engine().get(1));
        // After onCreate and onStart, the engine gets state code 2 with no payload.
        assertEquals(state(2), engine().get(2));
        assertTrue(new File(sge.getSaveDataPath()).isDirectory());
        assertTrue(new File(sge.getGameDataPath()).isDirectory());
        assertEquals("jp.co.rensarix.yggdra.union", activity.getPackageName());
    }

    @Test
    public void pauseIsToldOncePerResume() {
        // clearEngine drops the start-up lines so only the pause and resume lines remain.
        clearEngine();
        controller.pause();
        // A second pause on the SGE right after the activity's own adds no line: the expected list
        // has exactly one state 1 before the state 2 from resume.
        sge.onPause();
        controller.resume();
        assertEquals(Arrays.asList(state(1), state(2)), engine());
    }

    @Test
    public void finishHidesTheLayoutAndEndsTheEngine() {
        clearEngine();
        // finish runs off the main thread, as the engine calls it, and the activity ends later, so
        // the test polls isFinishing instead of asserting at once.
        fromEngine(sge::finish);
        await("activity not finished", activity::isFinishing);
        assertEquals(View.INVISIBLE, sge.getCurrentView().getVisibility());
        // The engine gets state 1, then state 0, then onDestroy, in that order.
        assertEquals(Arrays.asList(state(1), state(0), "onDestroy"), engine());
    }

    @Test
    public void orientationCodesAndRequestedOrientation() {
        // Portrait with rotation 0 gives code 1 and rotation 180 gives 2; after the switch to
        // landscape, rotation 0 gives 4 and rotation 180 gives 3.
        assertEquals(1, sge.getOrientation());
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRotation(Surface.ROTATION_180);
        assertEquals(2, sge.getOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        display.setRotation(Surface.ROTATION_0);
        assertEquals(4, sge.getOrientation());
        display.setRotation(Surface.ROTATION_180);
        assertEquals(3, sge.getOrientation());

        // setRotate maps the engine's codes to requested orientations: 0 to reverse landscape, 2
        // to reverse portrait, 4 to landscape, and -1 to unspecified.
        sge.setRotate(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        sge.setRotate(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        sge.setRotate(4);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        sge.setRotate(-1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void deviceInfo() {
        // The default locale is JVM-wide state, so it is put back for later tests. The Japan
        // locale is reported lower-case with a hyphen, as 'ja-jp'.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja-jp", sge.getCurrentLanguage());
        Locale.setDefault(before);
        assertEquals(Build.MODEL, sge.getModel());
        assertEquals(Build.VERSION.RELEASE, sge.getSystemVersion());
        assertEquals("1.5.1", sge.getVersion());
        assertEquals(Build.VERSION.SDK_INT, activity.getApiLv());
        assertEquals(activity.getPackageResourcePath(), sge.getApkPath());
        assertTrue(new File(sge.getAppCachePath()).isDirectory());
        assertTrue(new File(sge.getSysCachePath()).isDirectory());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Ringer modes come back as 1 for silent, 2 for vibrate and 0 for normal.
        assertEquals(1, sge.getRingerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(2, sge.getRingerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0, sge.getRingerMode());

        int count = activity.getSupportABICount();
        assertEquals(Build.SUPPORTED_ABIS.length, count);
        // The last valid index returns the last entry of Build.SUPPORTED_ABIS; one past it returns
        // an empty string instead of throwing.
        assertEquals(Build.SUPPORTED_ABIS[count - 1], activity.getSupportABI(count - 1));
        assertEquals("", activity.getSupportABI(count));
    }

    @Test
    public void batteryEventsUntilUnregistered() {
        // clearEngine after registering discards whatever registering logged, so only the
        // broadcasts below are counted.
        sge.registBatteryChanged();
        clearEngine();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100);
        activity.sendBroadcast(battery);
        idle();
        sge.unregistBatteryChanged();
        activity.sendBroadcast(battery);
        idle();
        // Only the broadcast sent before unregistering is reported. The line holds code 12, then
        // the status extra (BATTERY_STATUS_CHARGING is 2), level 40 and scale 100.
        assertEquals(Arrays.asList("IABA " + self() + " 12 2 40 100 bytes=null"), engine());
    }

    @Test
    public void networkEventsUntilUnregistered() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network as active; later the test sets it to null
        // so no network is active.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        sge.registNetworkStateChanged();
        clearEngine();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        sge.unregistNetworkStateChanged();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The connected broadcast reports 13 1, the null one reports 13 0, and the one after
        // unregistering reports nothing.
        assertEquals(Arrays.asList("IABA " + self() + " 13 1 bytes=null", "IABA " + self() + " 13 0 bytes=null"), engine());
    }

    @Test
    public void clipboardAndScreenSleep() {
        // fromEngine waits for setClipboard to return, so the primary clip can be read right
        // after.
        fromEngine(() -> sge.setClipboard("copied"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        fromEngine(() -> sge.setAutoSleep(false));
        // setAutoSleep(false) sets FLAG_KEEP_SCREEN_ON on the window, and setAutoSleep(true)
        // clears it again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fromEngine(() -> sge.setAutoSleep(true));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void systemBarFlagsAreChosenAtCreateAndPutBack() {
        int fullscreen = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decor = activity.getWindow().getDecorView();
        // These four flags are on the decor view right after create.
        assertEquals(fullscreen, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // Clearing the flags and dispatching the change brings all four back; regaining window
        // focus below does the same.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(fullscreen, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(fullscreen, decor.getSystemUiVisibility());

        // The engine asks while it is being created, reaching the SGE through gContext.
        stopApp();
        // reply runs on the thread that logs the onCreate line, so this call reaches the SGE while
        // the engine is still being created.
        reply = line -> {
            if (line.startsWith("onCreate")) ((SgeActivity) SgeActivity.gContext).getSgeApp().getSGE().setImmersiveMode(true);
        };
        startApp();
        // Asking for immersive mode during create adds the two navigation-hiding flags to the
        // four.
        assertEquals(fullscreen | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                activity.getWindow().getDecorView().getSystemUiVisibility());
        stopApp();
        reply = line -> {
            if (line.startsWith("onCreate")) ((SgeActivity) SgeActivity.gContext).getSgeApp().getSGE().showStatusBar();
        };
        startApp();
        // Asking for the status bar during create leaves no flags set at all.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void browserCallbackUrlEndsTheWait() {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // The shadow package manager gets one activity that handles https VIEW intents, so the
        // browser intent resolves to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The handle 0x0000000200000001 splits into low word 1 and high word 2, which is how the
        // 'IASA 1 2' lines below carry it.
        sge.openBrowser(0x0000000200000001L, "https://example.com/login", "game://done");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(browser, sent.resolveActivity(activity.getPackageManager()));
        assertEquals("https://example.com/login", sent.getDataString());
        clearEngine();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/step")));
        // A URL that is not the callback gives one line with 1; the callback URL gives a line with
        // 1 and then one with 0. Only IASA lines are compared, so other lines logged along the way
        // are ignored.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://done?code=7")));
        assertEquals(Arrays.asList("IASA 1 2 1 | https://example.com/step", "IASA 1 2 1 | game://done?code=7",
                "IASA 1 2 0 | game://done?code=7"), engine().stream().filter(l -> l.startsWith("IASA")).collect(java.util.stream.Collectors.toList()));
    }
}
