/*
 * Handles the device back key through one shared instance. If a WebView is registered, back steps
 * through its history instead of doing anything else. Otherwise it notifies native code when a
 * native handle is set and, unless the mode is POPUP_NONE, shows BackKeyDialog. In POPUP_TERM mode
 * the dialog asks, in fixed Japanese text, whether to quit, and finishes the SGE on yes. Any other
 * non-negative mode shows the texts set through the setters and reports 1 for yes and 0 for no or
 * cancel to native code. A negative mode turns back handling off.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;

public final class BackKey {
    private static final int OnClick = 0;
    private static final int OnResult = 1;

    private static final int POPUP_NONE = 0;
    private static final int POPUP_TERM = 1;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final BackKey instance = new BackKey();
    /**
     * Both halves zero means no native listener; every report in this file is skipped in that
     * case.
     */
    private int nativeClassL;
    private int nativeClassH;
    /**
     * POPUP_TERM by default, so without setup the back key asks whether to quit the app.
     */
    private int mode = POPUP_TERM;
    private String userText = "";
    private String userTextYes = "はい";
    private String userTextNo = "いいえ";
    private android.webkit.WebView webView;

    private BackKey() {
    }

    static BackKey getInstance() {
        return instance;
    }

    /**
     * Synchronized with onKeyDown, so a key press never reads one half of a new handle together
     * with one half of the old.
     */
    public synchronized void setNativeClass(long nativeClass) {
        nativeClassL = (int)nativeClass;
        nativeClassH = (int)(nativeClass >> 32);
    }

    public int getMode() {
        return mode;
    }

    public String getUserText() {
        return userText;
    }

    public String getUserTextNo() {
        return userTextNo;
    }

    public String getUserTextYes() {
        return userTextYes;
    }

    synchronized void onKeyDown(SGE sge){
        // A negative mode ignores the key completely: no WebView navigation, no native report and
        // no dialog.
        if(mode < 0) return;
        if(webView != null) {
            // With a WebView set but no history left, the press is swallowed; nothing is reported
            // and no dialog appears.
            if(webView.canGoBack())  {
                webView.goBack();
            }
        } else {
            // Reported before any dialog is shown, and also in POPUP_NONE mode, where this report
            // is the only effect.
            if(nativeClassL != 0 || nativeClassH != 0) JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnClick});
            if(mode != POPUP_NONE) {
                BackKeyDialog dialog = new BackKeyDialog();
                // The current texts and mode are stored in the dialog's arguments when it is
                // shown, so later setter calls do not change a dialog already on screen.
                dialog.setParam(nativeClassL, nativeClassH, mode,
                    userText, userTextYes, userTextNo);
                dialog.show(
                    sge.getFragmentActivity().getSupportFragmentManager(),
                    "BackKeyDialog");
            }
        }
    }

    /**
     * Not validated: a negative value disables the key, and any value other than POPUP_NONE and
     * POPUP_TERM selects the custom-text dialog.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setUserText(String text) {
        userText = text;
    }
    public void setUserTextYes(String text) {
        userTextYes = text;
    }
    public void setUserTextNo(String text) {
        userTextNo = text;
    }
    /**
     * Passing null turns the native report and dialog behaviour back on.
     */
    public void setWebView(android.webkit.WebView w) {
        webView = w;
    }
    public static class BackKeyDialog extends DialogFragment {
        private static class Param implements Serializable {
            public int mode;
            public String userText;
            public String userTextYes;
            public String userTextNo;
            public int nativeClassL;
            public int nativeClassH;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Bundle args = getArguments();
            final Param param = (Param)args.getSerializable("Param");
            // Cancel is reported as OnResult with 0; the negative button also ends up here because
            // it calls cancel.
            if(param.nativeClassL != 0 ||  param.nativeClassH != 0) {
                JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnResult, 0});
            }
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final Param param = (Param)args.getSerializable("Param");
            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // In POPUP_TERM mode the user texts are ignored and fixed texts are used for the
            // message and both buttons.
            builder.setMessage(param.mode == POPUP_TERM? "アプリを終了しますか？": param.userText)
                .setPositiveButton(param.mode == POPUP_TERM? "はい": param.userTextYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(param.mode == POPUP_TERM) {
                            // Terminate mode ends the activity without reporting anything to
                            // native code. The dialog's own activity is taken, as a dialog the
                            // fragment manager restored may outlive the SGE it was shown from.
                            ((SgeActivity) getActivity()).getSgeApp().getSGE().finish();
                        } else {
                            if(param.nativeClassL != 0 ||  param.nativeClassH != 0) {
                                JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnResult, 1});
                            }
                        }
                    }
                })
                .setNegativeButton(param.mode == POPUP_TERM? "いいえ": param.userTextNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Going through cancel makes "no" report exactly like a back-key cancel
                        // instead of needing its own report.
                        dialog.cancel();
                    }
                });
            AlertDialog dialog = builder.create();
            // Outside taps do not dismiss the dialog, so a choice or the back key is the only way
            // out.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Takes the handle already split, as BackKey stores it in two ints.
         */
        void setParam(int nativeClassL, int nativeClassH, int mode, String userText, String userTextYes, String userTextNo) {
            final Param param = new Param();
            param.nativeClassL = nativeClassL;
            param.nativeClassH = nativeClassH;
            param.mode = mode;
            param.userText = userText;
            param.userTextYes = userTextYes;
            param.userTextNo = userTextNo;
            final Bundle args = new Bundle();
            args.putSerializable("Param", param);
            setArguments(args);
        }
    }
}
