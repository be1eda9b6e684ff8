/*
 * Tracks one gamepad as a process-wide singleton. isConnected adopts the first external gamepad or
 * joystick device and remembers its id, and only events from that id are handled. Key events set
 * and clear bits in a button mask through a keycode-to-bit map. Motion events rebuild the four
 * d-pad bits from the hat axes and read the sticks and triggers with dead-zone filtering. onPause
 * or a lost device resets the id and clears all input state, and assignKeyCode moves a button to
 * another key at run time.
 */
package jp.veltavia.sge;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public final class Gamepad {
    /**
     * Each button is one bit of the mask returned by getButton; the hat axes rewrite bits 1 to 8
     * on every motion event.
     */
    private static final int BUTTON_UP = 1;
    private static final int BUTTON_DOWN = 2;
    private static final int BUTTON_LEFT = 4;
    private static final int BUTTON_RIGHT = 8;
    private static final int BUTTON_R_UP = 16;
    private static final int BUTTON_R_DOWN = 32;
    private static final int BUTTON_R_LEFT = 64;
    private static final int BUTTON_R_RIGHT = 128;
    private static final int BUTTON_L1 = 256;
    private static final int BUTTON_R1 = 512;
    private static final int BUTTON_L2 = 1024;
    private static final int BUTTON_R2 = 2048;
    private static final int BUTTON_ETC0 = 4096;
    private static final int BUTTON_ETC1 = 8192;
    private static final int BUTTON_JL = 16777216;

    private static final int BUTTON_JR_UP = 1048576;
    private static final int BUTTON_JR_DOWN = 2097152;
    private static final int BUTTON_JR_LEFT = 4194304;
    private static final int BUTTON_JR_RIGHT = 8388608;
    private static final int BUTTON_JL_UP = 65536;
    private static final int BUTTON_JL_DOWN = 131072;
    private static final int BUTTON_JL_LEFT = 262144;
    private static final int BUTTON_JL_RIGHT = 524288;
    private static final int BUTTON_JR = 33554432;
    private static final Gamepad instance = new Gamepad();

    /**
     * Id of the tracked device; 0 means none has been adopted.
     */
    private int gamepadID;
    /**
     * Keycode of the first key pressed while none was held, kept until that same key is released.
     */
    private int presskeyCode;
    private int button;
    private float joystickL_x;
    private float joystickL_y;
    private float joystickR_x;
    private float joystickR_y;
    private float triggerL;
    private float triggerR;
    /**
     * Maps keycode to button bit. Several keys may share a bit, but getKey reports only one of
     * them.
     */
    private Map<Integer, Integer> keymap;

    // 非公開コンストラクタ
    private Gamepad() {
        keymap = new HashMap<>();
        setDefaultAssign();
    }

    // ゲームパッドボタン入力の初期化
    private synchronized void clear() {
        // Leaves the key map and gamepadID untouched.
        presskeyCode = 0;
        button = 0;
        joystickL_x = 0;
        joystickL_y = 0;
        joystickR_x = 0;
        joystickR_y = 0;
        triggerL = 0;
        triggerR = 0;
    }

    // 不感帯を考慮した軸の値を取得
    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        // A null range means the device has no such axis for this source, which gives 0.
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null) {
            // flat is the dead zone: with flat 0.1, a reading of 0.05 returns 0 and -0.3 returns
            // -0.3.
            float flat = range.getFlat();
            // A negative historyPos reads the current sample; every call in this class passes -1.
            float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    // インスタンスを取得
    static Gamepad getInstance() {
        return instance;
    }

    // 内部用：指定したボタンに割り当てられているキーコードを取得
    private int getKey(int button) {
        // Linear reverse lookup. If more than one key maps to the button, the one returned depends
        // on HashMap order, and 0 means none.
        for (int keyCode : keymap.keySet()) {
            if (keymap.get(keyCode) == button) {
                return keyCode;
            }
        }
        return 0;
    }

    // キーコードをボタンに割り当てる
    // -1 を渡すとキーコード取得のみを行い、再割り当てを行わない
    public synchronized int assignKeyCode(int button, int keyCode) {
        // Example with the defaults: assignKeyCode(BUTTON_R_DOWN, KEYCODE_BUTTON_B) removes
        // KEYCODE_BUTTON_A and returns it, and the put replaces B's BUTTON_R_RIGHT entry, leaving
        // R_RIGHT with no key. A keyCode of 0 only removes the old key.
        int oldKeyCode = getKey(button);
        if (keyCode != -1) {
            if (oldKeyCode != 0) {
                keymap.remove(oldKeyCode);
            }
            if (keyCode != 0) {
                keymap.put(keyCode, button);
            }
        }
        return oldKeyCode;
    }

    // キー割り当てを全て解除する
    synchronized void clearButtonAssign() {
        keymap.clear();
    }

    // ゲームパッドのモーションイベントを処理する
    synchronized boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only the device adopted by isConnected is handled.
        if (event.getDeviceId() != gamepadID) {
            return false;
        }

        int action = event.getAction();
        int source = event.getSource();

        // まず十字方向の入力を取得
        // このボタンは SOURCE_DPAD ではなく MotionEvent からの入力になる
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The d-pad bits are rebuilt from the hat on every event from this pad, so a d-pad bit set
        // by a key event is dropped by the next motion event whose hat reads 0.
        button &= ~(0x000f);
        // Only exact -1 or 1 counts. X and Y are checked separately, so a diagonal sets two bits.
        if (Float.compare(hatX, -1.0f) == 0) {
            button |= BUTTON_LEFT;
        } else if (Float.compare(hatX, 1.0f) == 0) {
            button |= BUTTON_RIGHT;
        }
        if (Float.compare(hatY, -1.0f) == 0) {
            button |= BUTTON_UP;
        } else if (Float.compare(hatY, 1.0f) == 0) {
            button |= BUTTON_DOWN;
        }

        // Sticks and triggers update only on ACTION_MOVE from a joystick source; other events keep
        // the hat bits set above but return false.
        if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && action == MotionEvent.ACTION_MOVE) {
            InputDevice device = event.getDevice();
            // ジョイステックの情報を取得
            joystickL_x = getCenteredAxis(event, device, MotionEvent.AXIS_X, -1);
            joystickL_y = getCenteredAxis(event, device, MotionEvent.AXIS_Y, -1);
            joystickR_x = getCenteredAxis(event, device, MotionEvent.AXIS_Z, -1);
            joystickR_y = getCenteredAxis(event, device, MotionEvent.AXIS_RZ, -1);
            triggerL = getCenteredAxis(event, device, MotionEvent.AXIS_LTRIGGER, -1);
            // A zero reading falls back to AXIS_BRAKE, and on the right side to AXIS_THROTTLE.
            if (Float.compare(triggerL, 0.0f) == 0) {
                triggerL = getCenteredAxis(event, device, MotionEvent.AXIS_BRAKE, -1);
            }
            triggerR = getCenteredAxis(event, device, MotionEvent.AXIS_RTRIGGER, -1);
            if (Float.compare(triggerR, 0.0f) == 0) {
                triggerR = getCenteredAxis(event, device, MotionEvent.AXIS_THROTTLE, -1);
            }
            return true;
        }

        return false;
    }

    // ゲームパッドのキーイベントを処理する
    synchronized boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getDeviceId() != gamepadID) {
            return false;
        }

        int action = event.getAction();
        int source = event.getSource();
        int keyCode = event.getKeyCode();

        if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            if (action == KeyEvent.ACTION_DOWN) {
                // Auto-repeat downs fall through and return false, leaving the mask unchanged.
                if (event.getRepeatCount() == 0) {
                    // これを押したと判定する
                    if (presskeyCode == 0) {
                        presskeyCode = keyCode;
                    }
                    // 該当ボタンのフラグを立てる
                    Integer data = keymap.get(keyCode);
                    if (data != null) {
                        // Unmapped gamepad keys are still reported as handled.
                        button |= data;
                    }
                    return true;
                }
            } else if (action == KeyEvent.ACTION_UP) {
                // これを離したと判定する
                if (keyCode == presskeyCode) {
                    presskeyCode = 0;
                }
                // 該当ボタンのフラグを下げる
                Integer data = keymap.get(keyCode);
                if (data != null) {
                    // Clears the whole bit even if another key mapped to the same bit is still
                    // held.
                    button &= ~data;
                }
                return true;
            }
        }

        return false;
    }

    // Button の状態を取得
    public int getButton() {
        return button;
    }

    // Joystick(左側)の x 成分を取得
    public float getJoystickL_x() {
        return joystickL_x;
    }

    // Joystick(左側)の y 成分を取得
    public float getJoystickL_y() {
        return joystickL_y;
    }

    // Joystick(右側)の x 成分を取得
    public float getJoystickR_x() {
        return joystickR_x;
    }

    // Joystick(右側)の y 成分を取得
    public float getJoystickR_y() {
        return joystickR_y;
    }

    public int getKeyCode() {
        return presskeyCode;
    }

    // Trigger(左側)を取得
    public float getTriggerL() {
        return triggerL;
    }

    // Trigger(右側)を取得
    public float getTriggerR() {
        return triggerR;
    }

    // ゲームパッドが接続されているかを判定
    public boolean isConnected() {
        for (int deviceID : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceID);
            // A pad unplugged since the ids were listed is gone.
            if (device == null) {
                continue;
            }
            // From API level Q on, devices that are not external are skipped; earlier levels
            // accept any matching device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !device.isExternal()) {
                continue;
            }
            int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                // The first match is adopted when none is tracked. While one is tracked, other
                // pads are passed over; once it is gone the method resets, and the next call can
                // adopt another.
                if (gamepadID == 0) {
                    gamepadID = deviceID;
                    return true;
                } else if (gamepadID == deviceID) {
                    return true;
                }
            }
        }

        // Reached when nothing matches or the tracked pad is gone; clearing the state keeps
        // buttons from staying held.
        gamepadID = 0;
        clear();
        return false;
    }

    // Pause 時の処理
    void onPause() {
        // Forgets the device, so the next isConnected adopts one afresh.
        gamepadID = 0;
        clear();
    }

    // デフォルトのキー割り当て
    public synchronized void setDefaultAssign() {
        // Drops every run-time assignment; the constructor also calls this.
        keymap.clear();
        keymap.put(KeyEvent.KEYCODE_DPAD_UP, BUTTON_UP);
        keymap.put(KeyEvent.KEYCODE_DPAD_DOWN, BUTTON_DOWN);
        keymap.put(KeyEvent.KEYCODE_DPAD_LEFT, BUTTON_LEFT);
        keymap.put(KeyEvent.KEYCODE_DPAD_RIGHT, BUTTON_RIGHT);
        keymap.put(KeyEvent.KEYCODE_BUTTON_Y, BUTTON_R_UP);
        keymap.put(KeyEvent.KEYCODE_BUTTON_A, BUTTON_R_DOWN);
        keymap.put(KeyEvent.KEYCODE_BUTTON_X, BUTTON_R_LEFT);
        keymap.put(KeyEvent.KEYCODE_BUTTON_B, BUTTON_R_RIGHT);
        keymap.put(KeyEvent.KEYCODE_BUTTON_L1, BUTTON_L1);
        keymap.put(KeyEvent.KEYCODE_BUTTON_R1, BUTTON_R1);
        keymap.put(KeyEvent.KEYCODE_BUTTON_L2, BUTTON_L2);
        keymap.put(KeyEvent.KEYCODE_BUTTON_R2, BUTTON_R2);
        keymap.put(KeyEvent.KEYCODE_BUTTON_START, BUTTON_ETC0);
        keymap.put(KeyEvent.KEYCODE_BUTTON_SELECT, BUTTON_ETC1);
        keymap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, BUTTON_JL);
        keymap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, BUTTON_JR);
    }
}
