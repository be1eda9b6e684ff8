/*
 * Shows and hides a modal progress spinner with a message, as a DialogFragment on the engine's
 * FragmentActivity, and each show builds a fresh dialog that replaces the one hide will dismiss.
 */
package jp.veltavia.sge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;

public class Spinner {
    private SpinnerDialog dialog;
    private SGE sge;

    public Spinner(SGE sge)
    {
        this.sge=sge;
    }

    /**
     * Requires an earlier show. Only the dialog from the most recent show is dismissed, also when
     * it has not been shown yet or was dismissed before.
     */
    public void hide()
    {
        // Allowing state loss lets hide succeed even after the activity has saved its instance
        // state.
        dialog.dismissAllowingStateLoss();
    }

    public void show(String str)
    {
        dialog = new SpinnerDialog();
        // The message is kept in the fragment arguments rather than a field, so a dialog that the
        // FragmentManager recreates still finds it in onCreateDialog.
        dialog.setParam(str);
        FragmentManager fm = sge.getFragmentActivity().getSupportFragmentManager();
        dialog.show(fm, "SpinnerDialog");
    }


    public static class SpinnerDialog extends DialogFragment {
        private static class Param implements Serializable {
            String message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Param param = (Param) getArguments().getSerializable("Param");

            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(param.message);

            // Back presses and outside touches do not close the dialog, so only hide removes the
            // spinner.
            setCancelable(false);

            return dialog;
        }

        void setParam(String msg) {
            Param param = new Param();
            param.message = msg;

            Bundle args = new Bundle();
            args.putSerializable("Param", param);
            setArguments(args);
        }
    }
}
