/*
 * Shows an alert dialog holding a one-line text field, built from values that setParam stores in
 * the fragment's arguments. Button presses and cancelling report OnClick with a code: 0 for the
 * left button, 1 for the right button together with the entered text, and 2 for cancel. Each call
 * to onDismiss then reports OnClose, all through JNI.onListenerResult.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class EditTextAlert extends DialogFragment {
	// リスナーの型
	//   OnClick		void	文字列
	//   OnClose		void	なし
	private static final int OnClick = 0;		// onClick, onCancel
	private static final int OnClose = 1;		// onDismiss

	// 保存するデータ
	private static class Param implements Serializable {
		public Param() { }

		public int nativeClassL, nativeClassH;
		public String title;
		public String message;
		public String placeholder;
		public String btn0, btn1;
	    public int type;
	    public String text;
	}

	// キャンセルされた時に呼び出される
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

	    // Cancelling reports code 2 with no text; setCanceledOnTouchOutside(false) below keeps
	    // outside touches from leading here.
	    Param p = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult(new int[]{p.nativeClassL, p.nativeClassH, OnClick, 2});  // キャンセルは2
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Param p = (Param)getArguments().getSerializable("Param");

		// EditTextを生成する
		final android.widget.EditText editText = new android.widget.EditText(getActivity());
        editText.setMaxLines(1);
        editText.setHint(p.placeholder);
        editText.setText(p.text);
        // p.type indexes the shared EditText.INPUTTYPE table, so it must be 0 to 4; any other
        // value throws ArrayIndexOutOfBoundsException.
        editText.setInputType(EditText.INPUTTYPE[p.type]);

        // Builderを作成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(p.title)
				.setMessage(p.message)
                .setView(editText)
                .setPositiveButton(p.btn1, new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
				        // Only the right button passes the field's current text, as a second
				        // argument.
				        JNI.onListenerResult(new int[]{p.nativeClassL, p.nativeClassH, OnClick, 1}, editText.getText().toString());  // 右は1
                     }
                })
                .setNegativeButton(p.btn0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
				        JNI.onListenerResult(new int[]{p.nativeClassL, p.nativeClassH, OnClick, 0});  // 左は0
                    }
                });

		// ダイアログを生成
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	// ダイアログを閉じた時に呼び出される
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

	    // Sent on every dismissal, whatever OnClick code came before it, so the native side can
	    // treat OnClose as the end of the dialog.
	    Param p = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult(new int[]{p.nativeClassL, p.nativeClassH, OnClose});
	}

	// データを設定する
	void setParam(long nativeClass, String title, String message, String placeholder, String btn0, String btn1, int type, String text)
	{
		// パラメータをセット
  	    Param p = new Param();
  	    // Splits the 64-bit handle: the low half goes to nativeClassL, the high half to
  	    // nativeClassH.
  	    p.nativeClassL = (int)nativeClass;
  	    p.nativeClassH = (int)(nativeClass >> 32);
  	    p.title = title;
  	    p.message = message;
  	    p.placeholder = placeholder;
  	    p.btn0 = btn0;
  	    p.btn1 = btn1;
  	    p.type = type;
  	    p.text = text;
  	    Bundle b = new Bundle();
  	    b.putSerializable("Param", p);
  	    setArguments(b);
	}
}
