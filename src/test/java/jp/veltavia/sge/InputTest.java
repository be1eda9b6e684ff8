/*
 * Feeds key, touch, gamepad and renderer events into SgeActivity and its GLView, and checks the
 * engine lines and gamepad state they produce. Back key handling is tested across BackKey modes,
 * including a dialog that survives activity recreation. Touch and GL callbacks are called directly
 * on the view and on a renderer built from it. Gamepad events come from a device registered with
 * the shadow InputManager. Lines carry the handle from self(), or the BackKey handle '3 4'.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

public class InputTest extends EngineTest {
    private void pressBack() {
        // onKeyDown must consume the back key; idle then runs what it posted, such as showing a
        // dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
    }

    private void answerBackDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void backKeyModes() {
        BackKey backKey = sge.getBackKeyInstance(0x0000000400000003L);
        android.webkit.WebView page = new android.webkit.WebView(activity);
        shadowOf(page).setCanGoBack(true);
        // A WebView that can go back takes the press, and goBack is called once.
        backKey.setWebView(page);
        clearEngine();
        pressBack();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        backKey.setWebView(null);

        backKey.setMode(-1);
        pressBack();
        backKey.setMode(0);
        pressBack();
        // Across the three presses (web view, mode -1 and mode 0), exactly one line with 0 reaches
        // the engine.
        assertEquals(Collections.singletonList("IABA 3 4 0 bytes=null"), engine());

        backKey.setMode(2);
        backKey.setUserText("Leave the battle?");
        backKey.setUserTextYes("Leave");
        backKey.setUserTextNo("Stay");
        clearEngine();
        pressBack();
        // In mode 2 the user texts label the dialog. Each press logs 0, and the answer logs 1
        // followed by 1 for positive or 0 for negative.
        assertEquals("Leave", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText());
        answerBackDialog(DialogInterface.BUTTON_POSITIVE);
        pressBack();
        answerBackDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("IABA 3 4 0 bytes=null", "IABA 3 4 1 1 bytes=null",
                "IABA 3 4 0 bytes=null", "IABA 3 4 1 0 bytes=null"), engine());

        backKey.setMode(1);
        pressBack();
        // The fragment manager brings the terminate dialog back in the recreated activity.
        controller.recreate();
        // The controller now holds a new activity, so the field must be refreshed before finishing
        // is checked.
        activity = controller.get();
        answerBackDialog(DialogInterface.BUTTON_POSITIVE);
        await("activity not finished", activity::isFinishing);
    }

    @Test
    public void touchDownMoveUpAndCancel() {
        GLView view = sge.getView();
        // Eleven pointers with ids 0 to 10; pointer i sits at x 10i+1 and y 10i+2. moved collects
        // the expected text for the first ten only.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[11];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[11];
        StringBuilder moved = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 10 * i + 1;
            at[i].y = 10 * i + 2;
            if (i < 10) moved.append(' ').append(i).append(' ').append(10 * i + 1).append(' ').append(10 * i + 2);
        }
        clearEngine();
        // Down reports code 3, one pointer, id 0 at 1 2. The move with 11 pointers reports code 5
        // with only 10 of them. Pointer-up at index 3 reports 4 1 3. Cancel reports 4 1 with
        // Integer.MAX_VALUE in place of an id.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                11, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        String sys = "IABA " + self();
        assertTrue(engine().get(0), engine().get(0).startsWith(sys + " 3 1 0 1 2 "));
        assertEquals(sys + " 5 10" + moved + " bytes=null", engine().get(1));
        assertTrue(engine().get(2).startsWith(sys + " 4 1 3 "));
        assertTrue(engine().get(3).startsWith(sys + " 4 1 " + Integer.MAX_VALUE + " "));
    }

    @Test
    public void gamepadButtonsHatAndSticks() {
        // Device 7 is an external gamepad and joystick; each stick and trigger axis ranges from -1
        // to 1 with a flat of 0.1.
        InputDevice.Builder pad = new InputDevice.Builder().setId(7).setName("pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_THROTTLE}) {
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
        }
        InputDevice device = pad.build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(device);
        Gamepad gamepad = sge.getGamepadInstance();
        gamepad.setDefaultAssign();
        assertTrue(gamepad.isConnected());

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        // A maps to 32 by default, and releasing it clears the mask.
        assertEquals(32, gamepad.getButton());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, gamepad.getKeyCode());
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        assertEquals(0, gamepad.getButton());
        // X moves from R_LEFT (64) to R_DOWN (32): A is freed and R_LEFT keeps no key.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, gamepad.assignKeyCode(32, KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(0, gamepad.assignKeyCode(64, -1));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        assertEquals(32, gamepad.getButton());

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] axes = {new MotionEvent.PointerCoords()};
        axes[0].setAxisValue(MotionEvent.AXIS_HAT_X, -1);
        axes[0].setAxisValue(MotionEvent.AXIS_HAT_Y, 1);
        axes[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // 0.05 lies within the 0.1 flat, so Y reads 0; X 0.5 passes through, and brake 0.7 reads
        // as the left trigger.
        axes[0].setAxisValue(MotionEvent.AXIS_Y, 0.05f);
        axes[0].setAxisValue(MotionEvent.AXIS_BRAKE, 0.7f);
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, ids, axes, 0, 0, 1, 1, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(stick).setDevice(device);
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        // The held X still gives 32, and the hat adds 4 and 2.
        assertEquals(32 | 4 | 2, gamepad.getButton());
        assertEquals(0.5f, gamepad.getJoystickL_x(), 0);
        assertEquals(0f, gamepad.getJoystickL_y(), 0);
        assertEquals(0.7f, gamepad.getTriggerL(), 0);

        controller.pause();
        // Pausing clears the held buttons.
        assertEquals(0, gamepad.getButton());
        // Puts back the default assignment that the test changed.
        gamepad.setDefaultAssign();
    }

    @Test
    public void surfaceEventsFramesRotationAndPause() {
        GLView view = sge.getView();
        // Renderer is an inner class, so it is built on the view. The GL10 proxy returns null for
        // every call, so no real GL is involved.
        GLView.Renderer renderer = view.new Renderer();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        String sys = "IABA " + self();
        clearEngine();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 320, 470);
        view.requestRenderEx();
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        RuntimeEnvironment.setQualifiers("+land");
        renderer.onSurfaceChanged(gl, 470, 320);
        // Surface creation gives 6, and each size change gives 7 with width and height.
        // requestRenderEx and two frames leave 8 and 10 4, and turning to landscape adds 11 1
        // after the new size.
        assertEquals(Arrays.asList(sys + " 6 bytes=null", sys + " 7 320 470 bytes=null", sys + " 8 bytes=null",
                sys + " 10 4 bytes=null", sys + " 7 470 320 bytes=null", sys + " 11 1 bytes=null"), engine());

        // The GL thread draws what is asked for while the activity pauses.
        clearEngine();
        // The loop keeps drawing frames until the 15 line shows, so the thread ends by itself once
        // the pause is through.
        Thread glThread = new Thread(() -> {
            while (!engine().contains(sys + " 15 bytes=null")) {
                renderer.onDrawFrame(gl);
                sleep(2);
            }
        });
        glThread.start();
        controller.pause();
        // When pause returns, the engine has had 1, 14 and 15, in this order.
        assertEquals(Arrays.asList(sys + " 1 bytes=null", sys + " 14 bytes=null", sys + " 15 bytes=null"), engine());
    }
}
