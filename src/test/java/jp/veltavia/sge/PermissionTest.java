package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class PermissionTest extends EngineTest {
    /** Asks from a thread of its own, as the engine does; the host answers as the system would. */
    private boolean askAndAnswer(int answer) {
        AtomicBoolean result = new AtomicBoolean();
        Thread engineThread = new Thread(() -> result.set(activity.callPermission(1)));
        engineThread.start();
        ShadowActivity shadow = shadowOf(activity);
        await("permission never requested", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        sleep(50);
        assertTrue("callPermission returned before the answer", engineThread.isAlive());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
        await("callPermission still waiting", () -> !engineThread.isAlive());
        return result.get();
    }

    @Test
    public void notGrantedWaitsForTheUsersAnswer() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(askAndAnswer(PackageManager.PERMISSION_GRANTED));
        assertFalse(askAndAnswer(PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void grantedReturnsAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicBoolean result = new AtomicBoolean();
        fromEngine(() -> result.set(activity.callPermission(1)));
        assertTrue(result.get());
    }
}
