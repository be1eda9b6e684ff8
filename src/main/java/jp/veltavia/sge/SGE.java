/*
 * Connects an Android activity to a native library reached through JNI. It creates the save, game
 * and cache directories, builds a GLView inside a root FrameLayout, applies system UI flags, and
 * forwards lifecycle, back key, intent, battery and network events to native code. Those events go
 * out as int arrays that start with a 64-bit native handle split into low and high 32-bit halves.
 * Other threads reach the UI thread through runOnUiThread, or through runOnUiThreadWait, which
 * blocks until the runnable has run. onCreate must run before onResume, onPause, finish and
 * setCurrentView, which use the view and layout it builds.
 */
package jp.veltavia.sge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class SGE {

	/**
	 * Used both to build the connectivity IntentFilter and to match the action inside
	 * NetworkStateReceiver, so the two always agree.
	 */
	private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Passed to Billing when it is created and matched in onActivityResult to route results back
	 * to it.
	 */
	private static final int REQUESTCODE_BILLING = 10001;

	private Context context;
	private String gameDataPath;
	private GLView view;
	/**
	 * Set by finish() so that onPause leaves native pause reporting and view pausing to the
	 * finishing thread.
	 */
	private boolean isfinish;
	/**
	 * True from onResume until the next onPause, so timers are paused and OnPause is sent only
	 * once per active period.
	 */
	private boolean isactive;
	private String filePath;
	private String saveDataPath;
	private String appCachePath;
	private String sysCachePath;
	private String apkPath;
	/**
	 * layout is the root returned by onCreate; currentView is either layout itself or the single
	 * extra child added by setCurrentView.
	 */
	private ViewGroup layout, currentView;
	private Billing billing;
	private boolean immersiveMode;
	private boolean isShowStatusBar;
	/**
	 * Computed once in onCreate and reapplied on focus gain and whenever the system bars reappear.
	 */
	private int sysUiFlag;

	private BatteryReceiver batteryReceiver;
	private NetworkStateReceiver networkStateReceiver;

	/**
	 * Low and high halves of the handle from JNI.onCreate, sent as the first two entries of every
	 * onListenerResult array.
	 */
	private int nativeClassL, nativeClassH;

	/**
	 * Set by openBrowser; while both halves are zero, onNewIntent ignores incoming intents.
	 */
	private int openBrowser_nativeClassL, openBrowser_nativeClassH;
	private String openBrowser_callbackURL;

	/**
	 * Code from getOrientation at construction time, in the range 0 to 4.
	 */
	int nowOrientation;

	/**
	 * context must be an Activity, because getActivity casts it and is already called here.
	 */
	public SGE(Context context, boolean isDebug) {
		this.context = context;
		Debug.init(isDebug);
		this.filePath = context.getFilesDir().getAbsolutePath();
		saveDataPath = filePath + "/savedata";
		gameDataPath = filePath + "/gamedata";
		String cachePath = context.getCacheDir().getAbsolutePath();
		appCachePath = cachePath + "/app";
		sysCachePath = cachePath + "/sys";
		apkPath = context.getPackageResourcePath();
		Debug.logI("saveDataPath: " + saveDataPath);
		Debug.logI("gameDataPath: " + gameDataPath);
		Debug.logI("appCachePath: " + appCachePath);
		Debug.logI("sysCachePath: " + sysCachePath);
		Debug.logI("apkPath: " +apkPath);

		// Only these two directories are created up front; the cache directories are made on
		// demand by their getters.
		mkDir(saveDataPath);
		mkDir(gameDataPath);
		
		int requestedOrientation = getActivity().getRequestedOrientation();
		String strRequestedOrientation = (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ? "LANDSCAPE"
										 : ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ? "PORTRAIT"
										 	: ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ? "UNSPECIFIED" : "???"));
		Debug.logI("requestedOrientation: " + strRequestedOrientation);

		nowOrientation = getOrientation();
	}

	/**
	 * Looks for the reqFeatures entry with a null name, which on Android carries reqGlEsVersion.
	 * That value packs the major version in the upper 16 bits, so 0x00030001 gives major 3 and
	 * minor 1. The method returns only the major version, and 1 when the lookup fails or no such
	 * entry exists.
	 */
	private int getGlEsVersion() {
		FeatureInfo[] reqFeatures = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			reqFeatures = info.reqFeatures;
		} catch (PackageManager.NameNotFoundException e) {
			// nop
		}
		int major = 1;
		int minor = 0;
		if (reqFeatures != null) {
			for (FeatureInfo info: reqFeatures) {
				if (info.name == null) {
					major = info.reqGlEsVersion >> 16;
					minor = info.reqGlEsVersion & 0xFFFF;
					break;
				}
			}
		}
		Debug.logI("OpenGL ES Version: " + String.format("0x%08x", major << 16 | minor));
		return major;
	}

	/**
	 * Combines the display rotation with the current width and height. For example, ROTATION_90 at
	 * 1920x1080 gives LANDSCAPE, while ROTATION_90 with width not greater than height gives
	 * REVERSE_PORTRAIT. A square screen at ROTATION_0 counts as landscape.
	 */
	private int getScreenOrientation() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		int w = screenSize.x, h = screenSize.y;
		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				return (w < h) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_90:
				return (w > h) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_180:
				return (w >= h) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return (w > h) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	/**
	 * mkdirs also creates missing parents. A failure is only logged, and callers still use the
	 * path.
	 */
	private void mkDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Debug.logE(path + " の生成に失敗しました。");
			}
		}
	}

	/**
	 * The int casts keep the low 32 bits. For example, 0x0000000100000002 gives L = 2 and H = 1.
	 */
	private void openBrowserInit(long nativeClass, String callbackURL){
		openBrowser_nativeClassL = (int)nativeClass;
		openBrowser_nativeClassH = (int)(nativeClass >> 32);
		openBrowser_callbackURL = callbackURL;
	}

	/**
	 * Blocks until the UI thread has applied the setting, then always returns true.
	 */
	public boolean WebView_setWebContentsDebuggingEnabled(final boolean enabled) {
		runOnUiThreadWait(new Runnable() {
			public void run() {
				android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
			}
		});
		return true;
	}

	public BGMPlayer createBGMPlayer() {
		return new BGMPlayer(this);
	}

	public DatePicker createDatePicker(long nativeClass) {
		return new DatePicker(this, nativeClass);
	}

	public EditText createEditText(long nativeClass) {
		return new EditText(this, nativeClass);
	}

	public Font createFont(long nativeClass) {
		return new Font(this, nativeClass);
	}

	public HttpConnection createHttpConnection(long nativeClass) {
		return new HttpConnection(nativeClass);
	}

	public MovieView createMovieView(long nativeClass) {
		return new MovieView(this, nativeClass);
	}

	public SEPlayer createSEPlayer(int max) {
		return new SEPlayer(this, max);
	}

	public Spinner createSpinner() {
		return new Spinner(this);
	}

	public TextView createTextView() {
		return new TextView(this);
	}

	public WebView createWebView(long nativeClass) {
		return new WebView(this, nativeClass);
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return Gamepad.getInstance().dispatchGenericMotionEvent(event);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return Gamepad.getInstance().dispatchKeyEvent(event);
	}

	/**
	 * isfinish is set first so that any onPause arriving meanwhile only pauses WebView timers.
	 * This thread sends OnPause, pauses the view, sends OnClose and destroys the native side, and
	 * only then posts the activity finish. The layout is hidden on the UI thread before any of
	 * that starts.
	 */
	public void finish() {
		isfinish = true;
		runOnUiThreadWait(new Runnable() {
			public void run() {
				layout.setVisibility(View.INVISIBLE);
			}
		});
		new Thread(new Runnable() {
			public void run() {
				onListenerResult(JNI.OnPause);
				view.onPause();
				onListenerResult(JNI.OnClose);
				JNI.onDestroy();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getActivity().finish();
					}
				});
			}
		}).start();
	}

	public final Activity getActivity() {
		return (Activity)context;
	}

	public final String getApkPath() {
		return apkPath;
	}

	/**
	 * Recreates the directory on each call, in case it has been removed.
	 */
	public final String getAppCachePath() {
		mkDir(appCachePath);
		return appCachePath;
	}

	/**
	 * BackKey is a singleton; each call replaces its native handle with the one given here.
	 */
	public BackKey getBackKeyInstance(long nativeClass) {
		BackKey backKey = BackKey.getInstance();
		backKey.setNativeClass(nativeClass);
		return backKey;
	}

	/**
	 * Created on the first call only; later calls return the same object and ignore their
	 * nativeClass argument.
	 */
	public Billing getBillingInstance(long nativeClass) {
		if (billing == null) {
			billing = new Billing(this, nativeClass, REQUESTCODE_BILLING);
		}
		return billing;
	}

	final Context getContext() {
		return context;
	}

	/**
	 * Joins the lowercased language and country with a hyphen, so a Japanese locale for Japan
	 * gives "ja-jp".
	 */
	public String getCurrentLanguage() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(language.toLowerCase());
			String country = locale.getCountry();
			if (country != null) {
				sb.append("-");
				sb.append(country.toLowerCase());
			}
			return sb.toString();
		}
		return "en";
	}

	public final ViewGroup getCurrentView() {
		return currentView;
	}

	final String getFilePath() {
		return filePath;
	}

	public final FragmentActivity getFragmentActivity() {
		return (FragmentActivity)context;
	}

	public final String getGameDataPath() {
		return gameDataPath;
	}

	public Gamepad getGamepadInstance() {
		return Gamepad.getInstance();
	}

	/**
	 * Empty on preview builds, where the codename is not "REL", or when the model string is empty.
	 */
	public String getModel() {
		return (Build.VERSION.CODENAME.equals("REL") && Build.MODEL.length() > 0) ? Build.MODEL : "";
	}

	/**
	 * Codes are 1 for portrait, 2 for reverse portrait, 3 for reverse landscape, 4 for landscape
	 * and 0 otherwise. They match the table indices used by setRotate.
	 */
	public int getOrientation() {
		int orientation = getScreenOrientation();
		switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				return 1;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				return 4;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				return 2;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				return 3;
		}
		return 0;
	}

	/**
	 * Returns 1 for silent, 2 for vibrate and 0 for any other mode.
	 */
	public int getRingerMode() {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				return 1;
			case AudioManager.RINGER_MODE_VIBRATE:
				return 2;
		}
		return 0;
	}

	public final String getSaveDataPath() {
		return saveDataPath;
	}

	public final String getSysCachePath() {
		mkDir(sysCachePath);
		return sysCachePath;
	}

	/**
	 * Lets other classes in the package address the same native listener as the system events.
	 */
	int getSysEventNativeClassH() {
		return nativeClassH;
	}

	int getSysEventNativeClassL() {
		return nativeClassL;
	}

	/**
	 * Falls back to "1.0" when the release string is empty.
	 */
	public String getSystemVersion() {
		return (Build.VERSION.RELEASE.length() > 0) ? Build.VERSION.RELEASE : "1.0";
	}

	/**
	 * Stays empty if the package lookup throws.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public final GLView getView() {
		return view;
	}

	boolean isFinish() {
		return isfinish;
	}

	/**
	 * Only the billing request code is handled. The result is false when Billing has never been
	 * created.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.logI("onActivityResult: " + requestCode + ", " + resultCode);
		boolean isHandled = false;
		switch (requestCode) {
			case REQUESTCODE_BILLING:
				Debug.logI("onActivityResult: REQUESTCODE_BILLING");
				isHandled = (billing != null) && billing.handleActivityResult(requestCode, resultCode, data);
				break;
		}
		return isHandled;
	}

	public ViewGroup onCreate() {
		Debug.logI("onCreate()");
		// Loads the native library from the app's native library directory and keeps the returned
		// handle as two ints.
		String libPath = context.getApplicationInfo().nativeLibraryDir + "/libapp.so";
		Debug.logI("libPath: " + libPath);
		long nativeClass = JNI.onCreate(libPath);
		nativeClassL = (int)nativeClass;
		nativeClassH = (int)(nativeClass >> 32);

		view = new GLView(context, this, getGlEsVersion());
		layout = new FrameLayout(context);
		currentView = layout;
		layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// immersiveMode and isShowStatusBar are read only here, so setImmersiveMode and
		// showStatusBar take effect only if called before onCreate.
		if (immersiveMode) {
			sysUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			if (isShowStatusBar) {
				sysUiFlag = 0;
			} else {
				sysUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN;
				sysUiFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		}
		View decorView = getActivity().getWindow().getDecorView();
		decorView.setSystemUiVisibility(sysUiFlag);
		// When the fullscreen flag gets cleared, for example after the user swipes the bars in,
		// the stored flags are reapplied to hide them again.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int flags) {
				if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					getActivity().getWindow().getDecorView().setSystemUiVisibility(sysUiFlag);
				}
			}
		});

		// Native start runs after the view and UI flags are in place. The returned layout is what
		// the caller shows.
		JNI.onStart(this);
		return layout;
	}

	public void onDestroy() {
		Debug.logI("onDestroy()");
	}

	/**
	 * Only the back key is handled. It is passed to the BackKey singleton and reported as
	 * consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				BackKey backKey = BackKey.getInstance();
				backKey.onKeyDown(this);
				isHandled = true;
				break;
		}
		return isHandled;
	}

	void onListenerResult(int state) {
		// The array layout is low handle, high handle, then the event code.
		JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, state});
	}

	/**
	 * If a browser was opened and the intent carries a data URI, the URL is always sent with state
	 * 1. It is sent again with state 0 when it starts with the callback prefix. So a URL beginning
	 * with the prefix produces two calls, 1 and then 0. The handle is never cleared, so later
	 * intents are reported as well.
	 */
	public void onNewIntent(Intent intent) {
		Debug.logI("onNewIntent");

		if ((openBrowser_nativeClassL | openBrowser_nativeClassH) != 0) {
			Uri uri = intent.getData();
			if (uri != null) {
				String url = uri.toString();
				Debug.logI("onNewIntent url: " + url);
				int[] ref = {openBrowser_nativeClassL, openBrowser_nativeClassH, 1};
				JNI.onListenerResult(ref, url);
				if (openBrowser_callbackURL != null) {
					if (url.startsWith(openBrowser_callbackURL)) {
						ref[2] = 0;
						JNI.onListenerResult(ref, url);
					}
				}
			}
		}
	}

	/**
	 * A throwaway android.webkit.WebView is enough here, because pauseTimers acts on all WebViews
	 * in the process. When finishing, the finish thread does the native pause and the view pause
	 * instead. The gamepad is paused in both cases.
	 */
	public void onPause() {
		Debug.logI("onPause()");
		if (isfinish) {
			if (isactive) {
				isactive = false;
				android.webkit.WebView wv = new android.webkit.WebView(context);
				wv.pauseTimers();
			}
		} else {
			if (isactive) {
				isactive = false;
				android.webkit.WebView wv = new android.webkit.WebView(context);
				wv.pauseTimers();
				onListenerResult(JNI.OnPause);
			}
			view.onPause();
		}
		getGamepadInstance().onPause();
	}

	public void onRestart() {
		Debug.logI("onRestart()");
	}

	/**
	 * isactive is set last, so the next onPause knows a resume was reported.
	 */
	public void onResume() {
		Debug.logI("onResume()");
		view.onResume();
		android.webkit.WebView wv = new android.webkit.WebView(context);
		wv.resumeTimers();
		onListenerResult(JNI.OnResume);
		isactive = true;
	}

	public void onStart() {
		Debug.logI("onStart()");
	}

	public void onStop() {
		Debug.logI("onStop()");
	}

	/**
	 * Reapplies the flags, since the system can reset them while the window lacks focus.
	 */
	void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(sysUiFlag);
		}
	}

	/**
	 * The handle and callback prefix are stored before launching, so onNewIntent can report the
	 * URL the app is later reopened with.
	 */
	public void openBrowser(long nativeClass, String url, String callbackURL){
		openBrowserInit(nativeClass, callbackURL);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	/**
	 * Registers only once; repeated calls do nothing until unregistBatteryChanged.
	 */
	public void registBatteryChanged() {
		if (batteryReceiver == null) {
			batteryReceiver = new BatteryReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			context.registerReceiver(batteryReceiver, filter);
		}
	}

	/**
	 * Registers only once; repeated calls do nothing until unregistNetworkStateChanged.
	 */
	public void registNetworkStateChanged() {
		if (networkStateReceiver == null) {
			networkStateReceiver = new NetworkStateReceiver();
			IntentFilter filter = new IntentFilter(ACTION_CONNECTIVITY_CHANGE);
			context.registerReceiver(networkStateReceiver, filter);
		}
	}

	/**
	 * Posts the runnable without waiting for it.
	 */
	final void runOnUiThread(Runnable runnable) {
		((Activity)context).runOnUiThread(runnable);
	}

	/**
	 * Blocks the caller until the action has run. When called on the UI thread,
	 * Activity.runOnUiThread runs the action immediately, so the latch is already at zero when
	 * await is reached.
	 */
	final void runOnUiThreadWait(final Runnable action) {
		final CountDownLatch signal = new CountDownLatch(1);
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				action.run();
				signal.countDown();
			}
		});
		try {
			signal.await();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * true allows sleep by clearing FLAG_KEEP_SCREEN_ON; false keeps the screen on.
	 */
	public void setAutoSleep(final boolean sw) {
		runOnUiThreadWait(new Runnable() {
			public void run() {
				Window window = getActivity().getWindow();
				if (sw) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	public void setClipboard(final String text) {
		runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("label", text));
			}
		});
	}

	/**
	 * layout holds the GLView plus at most one extra view. Any previous extra view is removed
	 * first. The new view is added unless it is null or layout itself, so passing null only
	 * removes.
	 */
	public final void setCurrentView(ViewGroup view) {
		if (currentView != layout) {
			layout.removeView(currentView);
			currentView = layout;
		}
		if (view != null && view != layout) {
			currentView = view;
			layout.addView(view);
		}
	}

	/**
	 * Only stored; it is applied when onCreate next computes sysUiFlag.
	 */
	public boolean setImmersiveMode(boolean sw) {
		immersiveMode = sw;
		return true;
	}

	/**
	 * 0 locks the current orientation, -1 unlocks it, and 1 to 4 pick from the table using the
	 * same codes as getOrientation. type must be in -1..4, since other values index outside the
	 * array and throw.
	 */
	public void setRotate(int type) {
		int orientation = (type == 0) ? getScreenOrientation()
			: ((type == -1) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: new int[] { 0
						, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }[type]);
		getActivity().setRequestedOrientation(orientation);
	}

	/**
	 * The three dialog methods need a FragmentActivity, because they show through its support
	 * fragment manager.
	 */
	public void showAlert(long nativeClass, String title, String message, String positive, String negative) {
		Alert alert = new Alert();
		alert.setParam(nativeClass, title, message, positive, negative);
		alert.show(getFragmentActivity().getSupportFragmentManager(), "Alert");
	}

	public void showDatePickerDialog(long nativeClass, String title, int year, int month, int day) {
		DatePickerDialog datePickerDialog = new DatePickerDialog();
		datePickerDialog.setParam(nativeClass, title, year, month, day);
		datePickerDialog.show(getFragmentActivity().getSupportFragmentManager(), "DatePickerDialog");
	}

	public void showEditTextAlert(long nativeClass, String title, String message, String placeholder, String btn0, String btn1, int type, String text) {
		EditTextAlert editTextAlert = new EditTextAlert();
		editTextAlert.setParam(nativeClass, title, message, placeholder, btn0, btn1, type, text);
		editTextAlert.show(getFragmentActivity().getSupportFragmentManager(), "EditTextAlert");
	}

	/**
	 * Only sets a flag, which onCreate reads when it picks sysUiFlag.
	 */
	public void showStatusBar() {
		isShowStatusBar = true;
	}

	/**
	 * Does nothing if the receiver is not registered.
	 */
	public void unregistBatteryChanged() {
		if (batteryReceiver != null) {
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}

	public void unregistNetworkStateChanged() {
		if (networkStateReceiver != null) {
			context.unregisterReceiver(networkStateReceiver);
			networkStateReceiver = null;
		}
	}

	/**
	 * Maps full to 1, charging to 2, discharging or not charging to 3, unknown to 0, and a missing
	 * or other status to -1. Level and scale are sent raw, so 45 and 100 mean 45 percent, and each
	 * is -1 when absent.
	 */
	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Debug.logD("Receiver received: " + action);
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int st = 0;
				switch(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
					case BatteryManager.BATTERY_STATUS_UNKNOWN: st = 0; break;
					case BatteryManager.BATTERY_STATUS_CHARGING: st = 2; break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING: st = 3; break;
					case BatteryManager.BATTERY_STATUS_FULL: st = 1; break;
					default: st = -1; break;
				}
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, JNI.OnBatteryChanged, st, level, scale});
			}
		}
	}

	/**
	 * Reports 0 for no active or connected network, 1 for Wi-Fi, 2 for any mobile type, 3 for
	 * WiMAX and -1 for other types such as Ethernet.
	 */
	class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Debug.logD("Receiver received: " + action);
			if (action.equals(ACTION_CONNECTIVITY_CHANGE)) {
				ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				int type = 0;
				if (info == null || !info.isConnected()) {
					type = 0;
				} else {
					switch (info.getType()) {
						case ConnectivityManager.TYPE_WIFI: type = 1; break;
						case ConnectivityManager.TYPE_MOBILE:
						case ConnectivityManager.TYPE_MOBILE_MMS:
						case ConnectivityManager.TYPE_MOBILE_SUPL:
						case ConnectivityManager.TYPE_MOBILE_DUN:
						case ConnectivityManager.TYPE_MOBILE_HIPRI: type = 2; break;
						case ConnectivityManager.TYPE_WIMAX: type = 3; break;
						default: type = -1;
					}
				}
				JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, JNI.OnNetworkStateChanged, type});
			}
		}
	}

}
