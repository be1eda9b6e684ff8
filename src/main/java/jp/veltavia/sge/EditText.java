/*
 * Places an Android text field over the current view, set up from an input type, an Enter style, a
 * placeholder, starting text, a length limit and option bits, and reports Enter presses to the
 * native object as OnEnter through JNI.onListenerResult. Each public method runs its private
 * counterpart through sge.runOnUiThreadWait. show_ creates editText and lay, which getText, the
 * keyboard methods and hide_ then use, so show must be called first. Enter is detected by a text
 * watcher when the IME action is none, and by an editor-action listener otherwise.
 */
package jp.veltavia.sge;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditText {
	// メンバ
	private SGE sge;
	private EditTextEx editText;
	private ViewGroup lay;
	private String et_;
	/**
	 * Records which Enter source was reported first: 0 means none yet, 1 an IME action, 2 a key
	 * event. It is set only in the editor-action listener and is kept for the life of this object.
	 */
	private int onEnterType;
	private int nativeClassL, nativeClassH;

	// サブクラス
	private class EditTextEx extends android.widget.EditText
	{
		/**
		 * Holds the process names of the installed input methods, filled once in the constructor;
		 * isKeyboardShow uses it to pick keyboard services out of the running ones.
		 */
		private Set<String> keyboards = new HashSet<String>();		// キーボードのプロセス名のリスト

		// コンストラクタ
		public EditTextEx(Context context)
		{
			super(context);

			// システムサービスよりキーボードのリストを取得
			InputMethodManager imeManage = (InputMethodManager)sge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			List<InputMethodInfo> imiList = imeManage.getInputMethodList();
			for( InputMethodInfo info: imiList ){
				keyboards.add(info.getServiceInfo().processName);
			}
		}

		// 優先順位の高いコールバック
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			// キーコードが戻るの時だけ処理する（キーアップだけ処理する）
			if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				// キーボードを表示している時だけ処理を行う
				if( isKeyboardShow() ){
					// 優先順位が高い状態なので、優先順位の高い変更通知を送る
			        JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnEnter});
				}
				// true：処理を奪う、false：処理を奪わない
				// ここではfalseにして、キーボードの戻るの処理が普通に動くようにします
			    return super.onKeyPreIme(keyCode, event);
		    }
			// Both paths return the superclass result. A released, uncancelled Back while a
			// keyboard appears shown therefore only adds an OnEnter report, and Back keeps its
			// normal handling.
			return super.onKeyPreIme(keyCode, event);
		}

		// キーボードを表示しているか
		private boolean isKeyboardShow()
		{
			// サービスリストからキーボードのサービスを探す
			ActivityManager am = (ActivityManager)sge.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			// The keyboard counts as shown when a running service in a keyboard process has more
			// than one client and a nonzero client label. A null list, or no match, gives false.
			List<RunningServiceInfo> rsiList = am.getRunningServices(Integer.MAX_VALUE);
			if( rsiList != null ){
				for( RunningServiceInfo info: rsiList ){
					if( keyboards.contains(info.process) ){
						// サービス情報から実行中か確認する
						//   クライアント数が１より多い
						//   ラベルが指定されている
						if( info.clientCount > 1 && info.clientLabel != 0 ){
							return true;
						}
					}
				}
			}

			return false;
		}
	}

	// リスナーの型
	//   OnEnter		void	なし
	private static final int OnEnter = 0;		// エンターが押された

	// 編集ボックスの種類
	static final int INPUTTYPE[] = {
		InputType.TYPE_CLASS_TEXT,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
		InputType.TYPE_CLASS_NUMBER,
	};

	// エンター種類
	private static final int ENTERTYPE[] = {
		EditorInfo.IME_ACTION_NONE,
		EditorInfo.IME_ACTION_DONE,
		EditorInfo.IME_ACTION_SEND,
		EditorInfo.IME_ACTION_GO,
		EditorInfo.IME_ACTION_NEXT,
		EditorInfo.IME_ACTION_SEARCH,
	};

	// 編集ボックスのオプション
	private final static int MULTILINE = 1;
	/**
	 * NEWLINE keeps a typed line break in a multi-line field instead of removing it. AUTOADJUST
	 * wraps the field in a ScrollView and skips the one-line text-size calculation.
	 */
	private final static int NEWLINE = 2;
	private final static int AUTOADJUST = 16;

	// コンストラクタ
	public EditText(SGE sge, long nativeClass)
	{
		this.sge = sge;
		this.nativeClassL = (int)nativeClass;
		// The low 32 bits of the native handle go to nativeClassL, the high 32 bits to
		// nativeClassH.
		this.nativeClassH = (int)(nativeClass >> 32);
	}

	// テキストを取得
	private void getTextString()
	{
		et_ = editText.getText().toString();
	}
	public String getText()
	{
		// Cleared first, so a stale string is not returned; what is read after the call is
		// whatever getTextString stored once the runnable ran.
		et_ = null;
		sge.runOnUiThreadWait(new Runnable(){
			public void run()
			{
				getTextString();
			}
		});

		return et_;
	}

	// ソフトウェアキーボードを隠す
	private void hideSoftwareKeyboard_()
	{
		InputMethodManager imm = (InputMethodManager)sge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 非表示にする
	private void hide_()
	{
		// This uses editText's window token, so it must run before editText is set to null below.
		hideSoftwareKeyboard_();
		sge.getCurrentView().removeView(lay);

		editText = null;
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

	public void hideSoftwareKeyboard()
	{
		sge.runOnUiThreadWait(new Runnable(){
			public void run()
			{
				hideSoftwareKeyboard_();
			}
		});
	}

	// その他を指定して表示
	private void show_(final int left, final int top, final int right, final int bottom,
							final int inputType, final int enterType,
							final String placeholder, final String text, final int maxLength, final int options)
	{
		Context context = sge.getContext();

		// EditTextを生成する
		editText = new EditTextEx(context);

		// 複数行か1行かを先に設定
		int multiline = (options & MULTILINE) != 0 ? 1 : 0;

		// 複数行か1行かを設定
		if( multiline == 0 ){
			editText.setMaxLines(1);

			// フォントサイズ自動調整
			if( (options & AUTOADJUST) == 0 ){
				// The text size for a one-line field is the display height, minus the top and
				// bottom insets, minus the field's compound padding, times 0.8. For height 1920,
				// top 1700, bottom 100 and padding 20, that is (1920 - 1800 - 20) × 0.8 = 80 px.
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				float textsize = (point.y - (top + bottom) - (editText.getCompoundPaddingTop() + editText.getCompoundPaddingBottom())) * 0.8f;
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)textsize);
			}
		}

		// 入力タイプの設定
		editText.setInputType(INPUTTYPE[inputType] | (multiline != 0 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));

		// エンターキーのタイプ
        int action = ENTERTYPE[multiline != 0 ? 0 : enterType];
        // Multi-line fields always use index 0, IME_ACTION_NONE, and so take the text-watcher
        // path. For one-line fields enterType must be 0 to 5, and inputType must be 0 to 4 for
        // INPUTTYPE.
        editText.setImeOptions(action);

		// 最大文字数を設定
		if( maxLength > 0 ){
			// A positive maxLength caps the text with a LengthFilter; zero or less leaves the
			// default filters alone.
			InputFilter filterArray[] = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(filterArray);
		}

		// プレースホルダーと初期値を設定
		editText.setHint(placeholder);
		editText.setText(text);

		// リスナーを設定
		if( action == EditorInfo.IME_ACTION_NONE ){
			// With no IME action, Enter shows up as a single '\n' inserted into the text, so the
			// watcher looks for exactly that change.
			editText.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s)
				{
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// 改行が1文字入力されたらエンターとして扱う
					if( before == 0 && count == 1 && s.charAt(start) == '\n' ){
						// 複数行で改行不可の時は改行を取り除く
						if( (options & MULTILINE) != 0 && (options & NEWLINE) == 0 ){
							// This edit runs onTextChanged again. That change deletes one
							// character (before 1, count 0), so it fails the check above and sends
							// nothing.
							editText.getText().replace(start, start + 1, "");
						}
						JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnEnter});
					}
				}
			});

		}
		else{
			editText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener(){
				public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event)
				{
					// キーダウンイベントと、actionIdでenterキーを判定する
					if( (event == null && actionId ==  action) || (event != null && event.getAction() == KeyEvent.ACTION_DOWN) ){
						// エンターを打った方法
						int type = (event == null && actionId ==  action) ? 1 : 2;
						// Type 1 is an IME action with no key event; type 2 is a key-down event.
						// Only the type seen first is reported from then on, so a press that
						// delivers both sends OnEnter once, though both are consumed.
						if( onEnterType == 0 || onEnterType == type){
							// 最初に使われた方法だけ通知する
							onEnterType = type;
			 				JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnEnter});
						 }
					    return true;
					}
					return false;
				}
			});
		}

		// レイアウトを作成
		if( (options & AUTOADJUST) != 0 ){  // AUTOADJUSTの時はScrollViewにする
			// The ScrollView gets no bottom padding, while the LinearLayout below keeps the bottom
			// inset only for one-line fields.
			ScrollView sl = new ScrollView(context);
			FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			sl.setLayoutParams(dlp);
			sl.setPadding(left, top, right, 0);

			lay = sl;
		}
		else{
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(llp);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(left, top, right, multiline != 0 ? 0 : bottom);
				
			lay = ll;
		}
        lay.addView(editText);

		sge.getCurrentView().addView(lay);
	}
	public void show(final int left, final int top, final int right, final int bottom,
							final int inputType, final int enterType,
							final String placeholder, final String text, final int maxLength, final int options)
	{
		sge.runOnUiThreadWait(new Runnable(){
			public void run()
			{
				show_(left, top, right, bottom, inputType, enterType, placeholder, text, maxLength, options);
			}
		});
	}

	// ソフトウェアキーボードを表示
	private void showSoftwareKeyboard_()
	{
		// Focus goes to the field first so the input method targets it; toggleSoftInput flips the
		// keyboard's state rather than only opening it.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)sge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	public void showSoftwareKeyboard()
	{
		sge.runOnUiThreadWait(new Runnable(){
			public void run()
			{
				showSoftwareKeyboard_();
			}
		});
	}
}
