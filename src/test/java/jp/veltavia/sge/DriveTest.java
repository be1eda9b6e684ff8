/*
 * Runs Drive save and load through SgeActivity against a local DriveServer, whose root URL goes
 * into the sge.drive.rootUrl system property before each test. A save or load call starts the task
 * and sets status 1. finish then polls with the looper running and answers any sign-in activity
 * the task starts, until the status reaches 2; it then returns the result code.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stub.drive.DriveServer;

/** Runs in name order: the first test finds no one signed in yet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DriveTest extends EngineTest {
    private static final Intent PLAYER = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com");
    private DriveServer drive;

    @Before
    public void startDrive() throws IOException {
        drive = new DriveServer();
        System.setProperty("sge.drive.rootUrl", drive.rootUrl());
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    /** Waits for the task to end while the host answers a sign-in it asks for. */
    private int finish(boolean viaRequestCode9003, int resultCode, Intent answer) {
        ShadowActivity shadow = shadowOf(activity);
        await("Drive task never ended", () -> {
            ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
            // The sign-in answer goes either through the activity's own onActivityResult with
            // request code 9003, or back to the started intent through the shadow, so both paths
            // are covered.
            if (signIn != null && viaRequestCode9003) {
                activity.onActivityResult(9003, resultCode, answer);
            } else if (signIn != null) {
                shadow.receiveResult(signIn.intent, resultCode, answer);
            }
            return activity.getStatusGoogleDrive() == 2;
        });
        return activity.getResultGoogleDrive();
    }

    private void writeSave(String name, String text) throws IOException {
        Files.write(new File(sge.getSaveDataPath(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void a_cancelledSignInGivesRetry() throws IOException {
        writeSave("slot0", "data");
        activity.saveGoogleDrive("slot0", "slot0");
        assertEquals(1, activity.getStatusGoogleDrive());
        // A cancelled sign-in ends with result 100.
        assertEquals(100, finish(false, Activity.RESULT_CANCELED, new Intent()));
    }

    @Test
    public void b_saveUpdatesInPlaceAndLoadGivesTheText() throws IOException {
        writeSave("slot1", "first");
        activity.saveGoogleDrive("slot1", "slot1");
        // The first save is answered through request code 9003; later calls use the shadow path.
        assertEquals(1, finish(true, Activity.RESULT_OK, PLAYER));
        writeSave("slot1", "second");
        activity.saveGoogleDrive("slot1", "slot1");
        assertEquals(1, finish(false, Activity.RESULT_OK, PLAYER));

        activity.loadGoogleDrive("slot1", "slot1");
        assertEquals(1, finish(false, Activity.RESULT_OK, PLAYER));
        // Load gives back the last saved text, 'second'.
        assertEquals("second", activity.getLoadDataGoogleDrive());

        activity.loadGoogleDrive("never-saved", "never-saved");
        // A name never saved ends with result 3.
        assertEquals(3, finish(false, Activity.RESULT_OK, PLAYER));
    }
}
