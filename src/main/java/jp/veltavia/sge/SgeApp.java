/*
 * Sits between the activity and the SGE engine. It creates one SGE from the given context with
 * false as the second argument, then forwards each lifecycle, input and activity-result call
 * unchanged, returning the engine's consumed flag where there is one.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SgeApp
{
    public static final int ss = 0;
    private SGE sge;

    SgeApp(Context context)
    {
        sge = new SGE(context, false);
    }

    void onRestart() {
        sge.onRestart();
    }

    void onStop(){
        sge.onStop();
    }

    /**
     * Left empty, because the engine is built in the constructor and the activity calls
     * SGE.onCreate itself through getSGE.
     */
    void onCreate() {
    }

    void onWindowFocusChanged(boolean hasFocus) {
        sge.onWindowFocusChanged(hasFocus);
    }

    void onNewIntent(Intent intent){
        sge.onNewIntent(intent);
    }

    void onPause() {
        sge.onPause();
    }

    void onResume() {
        sge.onResume();
    }

    void onStart(){
        sge.onStart();
    }

    void onDestroy() {
        sge.onDestroy();
    }

    /**
     * True means the engine handled the result, so the activity skips the framework's handling.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // sgeイベント処理
        return sge.onActivityResult(requestCode,resultCode,data);
    }


    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return sge.dispatchGenericMotionEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return sge.dispatchKeyEvent(event);
    }

    boolean onKeyDown(int keyCode, KeyEvent event) {
        // sgeイベント処理
        return sge.onKeyDown(keyCode, event);
    }

    public boolean isRotate() {
        return false;
    }

    final SGE getSGE()
    {
        return sge;
    }
}
