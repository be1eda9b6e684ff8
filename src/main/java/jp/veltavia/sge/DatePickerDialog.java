/*
 * Wraps the platform date picker dialog in a DialogFragment whose arguments carry the native
 * handle, title and start date. onCreateDialog reads these back. A confirmed date is reported as
 * OnDateSet, and any other dismissal is reported as OnCancel, both through JNI.onListenerResult.
 */
package jp.veltavia.sge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class DatePickerDialog extends DialogFragment {
	/**
	 * Set once a date is confirmed, so the onDismiss that follows sends no OnCancel.
	 */
	private boolean isOK;		// [OK]ボタンが押されたのか

	// リスナーの型
	//   OnCancel		void	なし
	//   OnDateSet		void	年月日
	private static final int OnCancel = 0;		// onDismiss
	private static final int OnDateSet = 1;		// onDateSet

	// 保存するデータ
	private static class Param implements Serializable {
		public Param() { }

		public int nativeClassL, nativeClassH;
		public String title;
		public int year, month, day;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// setParam must have stored the Param under this key before the dialog is created; a null
		// getArguments() here would throw a NullPointerException.
		final Param p = (Param)getArguments().getSerializable("Param");

		// 日付選択ダイアログを設定
		final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), 
				new android.app.DatePickerDialog.OnDateSetListener(){
			public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				JNI.onListenerResult(new int[]{p.nativeClassL, p.nativeClassH, OnDateSet, year, monthOfYear + 1, dayOfMonth});
				isOK = true;
			}
		}, p.year, p.month - 1, p.day);
		if( p.title != null ){
			dialog.setTitle(p.title);
		}
		// With outside touches ignored, the dialog closes only through its buttons or a cancel
		// such as Back.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	// ダイアログを閉じた時に呼び出される（キャンセル、戻るボタン）
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		
		if( isOK ){ return; }

	    Param p = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult(new int[]{p.nativeClassL, p.nativeClassH, OnCancel,});
	}

	// データを設定する
	void setParam(long nativeClass, String title, int year, int month, int day)
	{
		// パラメータをセット
  	    Param p = new Param();
  	    p.nativeClassL = (int)nativeClass;
  	    p.nativeClassH = (int)(nativeClass >> 32);
  	    p.title = title;
  	    p.year = year;
  	    p.month = month;
  	    p.day = day;
  	    Bundle b = new Bundle();
  	    // Keeping the values as Serializable fragment arguments lets both onCreateDialog and
  	    // onDismiss read them again, instead of relying on fields.
  	    b.putSerializable("Param", p);
  	    setArguments(b);
	}
}
