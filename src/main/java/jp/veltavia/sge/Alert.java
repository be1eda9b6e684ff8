/*
 * Shows a two-button dialog and reports the user's choice to native code through
 * JNI.onListenerResult. setParam must be called before the fragment is shown. It splits the 64-bit
 * native handle into two ints and stores it, with the texts, in the fragment's argument Bundle,
 * where they survive the fragment being recreated. Each callback reads that Bundle back and sends
 * an int array that starts with the two handle halves. Button presses and cancel send OnClick with
 * a choice (0 negative, 1 positive, 2 cancel), while onDismiss sends OnClose with no choice.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class Alert extends DialogFragment {
    private static final int OnClick = 0;
    private static final int OnClose = 1;

    /**
     * Serializable so it can travel in the argument Bundle; the handle is kept as low and high
     * ints because the JNI callback takes only an int array.
     */
    private static class Param implements Serializable {
        public String title;
        public String message;
        public String btn0;
        public String btn1;
        public int nativeClassL;
        public int nativeClassH;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Bundle args = getArguments();
        final Param param = (Param)args.getSerializable("Param");
        // Cancel (back key) reports choice 2, kept apart from the button values 0 and 1; the
        // separate OnClose report comes from onDismiss.
        JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnClick, 2});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final Param param = (Param)args.getSerializable("Param");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(param.title)
            .setMessage(param.message)
            .setPositiveButton(param.btn1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnClick, 1});
                }
            })
            .setNegativeButton(param.btn0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnClick, 0});
                }
            });

        AlertDialog dialog = builder.create();

        // Outside taps do not cancel, so only the back key produces the cancel report with choice
        // 2.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Bundle args = getArguments();
        final Param param = (Param)args.getSerializable("Param");
        JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnClose});
    }

    void setParam(long nativeClass, String title, String message, String btn0, String btn1) {
        final Param param = new Param();
        // The int cast keeps the low 32 bits and the shift then cast keeps the high 32, e.g.
        // 0x0000000100000002 gives L=2, H=1.
        param.nativeClassL = (int)nativeClass;
        param.nativeClassH = (int)(nativeClass >> 32);
        param.title = title;
        param.message = message;
        param.btn0 = btn0;
        param.btn1 = btn1;
        final Bundle args = new Bundle();
        args.putSerializable("Param", param);
        setArguments(args);
    }
}
