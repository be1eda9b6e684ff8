/*
 * Shows an Android date picker at a given spot over the current view and reports each new date to
 * the native object as an OnDateChanged result through JNI.onListenerResult; show and hide run
 * their private counterparts through sge.runOnUiThreadWait.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.widget.FrameLayout;

public class DatePicker {
	// メンバ
	private SGE sge;
	private android.widget.DatePicker datePicker;
	private FrameLayout lay;
	private int nativeClassL, nativeClassH;

	// リスナーの型
	//   OnDateChanged	void	年月日
	private static final int OnDateChanged = 0;	// datePicker

	// コンストラクタ
	public DatePicker(SGE sge, long nativeClass)
	{
		this.sge = sge;
		// The low 32 bits of the handle go to nativeClassL and the high 32 bits to nativeClassH,
		// so 0x0000000300000007 gives 7 and 3; each result array starts with this pair.
		this.nativeClassL = (int)nativeClass;
		this.nativeClassH = (int)(nativeClass >> 32);
	}

	// 非表示にする
	private void hide_()
	{
		sge.getCurrentView().removeView(lay);

		datePicker = null;
	}
	public void hide()
	{
		sge.runOnUiThreadWait(new Runnable(){
			public void run()
			{
				hide_();
			}
		});
	}

	// その他を指定して表示
	private void show_(final int x, final int y, final int year, final int month, final int day)
	{
		Context context = sge.getContext();

		// データピッカーを作成
		datePicker = new android.widget.DatePicker(context);
		// The widget counts months from 0, so a 1-based month 4 is passed as 3, and the listener
		// adds 1 back before reporting.
		datePicker.init(year, month - 1, day, new android.widget.DatePicker.OnDateChangedListener(){
			// These hold the last reported date. Starting at -1 makes the first change always get
			// reported, and a repeat of the same date is dropped.
			private int year = -1;
			private int monthOfYear = -1;
			private int dayOfMonth = -1;
			
			public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// 日付が変化してなければなにもしない
				if( year == this.year && monthOfYear == this.monthOfYear && dayOfMonth == this.dayOfMonth ){
					return;
				}
				this.year = year;
				this.monthOfYear = monthOfYear;
				this.dayOfMonth = dayOfMonth;	 
				JNI.onListenerResult(new int[]{DatePicker.this.nativeClassL, DatePicker.this.nativeClassH, OnDateChanged, year, monthOfYear + 1, dayOfMonth});
			}
		});

		// レイアウトを作成
		lay = new FrameLayout(context);
		FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		dlp.setMargins(x, y, 0, 0);
		lay.setLayoutParams(dlp);
		lay.addView(datePicker);

		// 表示
		sge.getCurrentView().addView(lay);
	}
	public void show(final int x, final int y, final int year, final int month, final int day)
	{
		sge.runOnUiThreadWait(new Runnable(){
			public void run()
			{
				show_(x, y, year, month, day);
			}
		});
	}
}
