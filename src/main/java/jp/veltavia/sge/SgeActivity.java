/*
 * Hosts the SGE engine as an AndroidX activity. onCreate builds an SgeApp, and that app's SGE
 * supplies the content view. Every lifecycle callback, key event, generic motion event, new intent
 * and activity result is passed on to the engine, and input falls back to the framework only when
 * the engine does not consume it. The activity also offers blocking permission checks and the
 * device's supported ABIs. Google Drive load and save go through a GoogleDriveTask that each load
 * or save creates anew and that the sign-in result paths share.
 */
package jp.veltavia.sge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

import np.dcc.protect.EntryPoint;

public class SgeActivity extends FragmentActivity
{
    static {
        // Runs once when the class loads, before onCreate. onCreate has its body in Java, so the
        // protector's runtime has nothing to register for it.
        EntryPoint.stub(27);
    }

    /**
     * Set in onCreate, so this static field holds whichever instance was created last.
     */
    public static Context gContext;

    /**
     * Each request code equals the index of its permission in mPermType, because requestPermission
     * passes the index as the request code, and onRequestPermissionsResult depends on this to
     * recognise the answer.
     */
    private final int PERMISSION_ACCOUNT = 0;
    private final int PERMISSION_WRITE_STORAGE = 1;
    public static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;

    private SgeApp app;

    private static final String mPermType[] = {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * callPermission sets mIsPermAction and spins while it stays true, and
     * onRequestPermissionsResult stores the answer in mIsPermResult and then clears mIsPermAction.
     */
    private static boolean mIsPermAction = false;
    private static boolean mIsPermResult = false;
    /**
     * Null until loadGoogleDrive or saveGoogleDrive runs, and the Drive getters and the sign-in
     * callback dereference it without a check, so one of those calls must come first.
     */
    private GoogleDriveTask mGoogleDriveTask = null;
    /**
     * Registered in a field initializer so that it exists before the activity is started, as
     * AndroidX requires, and a result that carries no data intent is ignored.
     */
    ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if(result.getData()!=null){
                                mGoogleDriveTask.getSignInAccount(result.getData());
                            }
                        }
                    });
    private List<String> mAbisList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gContext = this;
        mAbisList = getSupportedABIs();
        app = new SgeApp(this);
        app.onCreate();
        // The engine's own onCreate returns the view that becomes the whole content of the
        // activity.
        setContentView(app.getSGE().onCreate());
    }

    public static List<String> getSupportedABIs() {
        return Arrays.asList(Build.SUPPORTED_ABIS);
    }

    public final SgeApp getSgeApp ()
    {
        return app;
    }

    private void requestPermission(int val) {
        // The index doubles as the request code, so for example val 1 asks for
        // WRITE_EXTERNAL_STORAGE under request code 1.
        ActivityCompat.requestPermissions(
                this,
                new String[]{mPermType[val]},
                val
        );
    }

    /**
     * Returns true at once if the permission is already granted. Otherwise it polls every 10 ms,
     * with no timeout, until onRequestPermissionsResult clears mIsPermAction with the user's
     * answer. Both flags are static, so only one request can be waited on at a time.
     */
    public boolean callPermission(int p) {
        // p must be 0 or 1, and both flags are reset first so that an answer from an earlier call
        // cannot be returned.
        mIsPermAction = true;
        mIsPermResult = false;

        if ( ActivityCompat.checkSelfPermission(
                this,
                mPermType[p] ) == PackageManager.PERMISSION_GRANTED) {
            mIsPermResult = true;
        } else {
            // For the loop below to end, this thread must not be the main thread, since Android
            // delivers onRequestPermissionsResult there.
            requestPermission(p);

            // 結果まで待つ
            while (mIsPermAction) {
                // 終了まで待つ
                // while文が早すぎるのでスリープさせる
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }

        return mIsPermResult;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ACCOUNT || requestCode == PERMISSION_WRITE_STORAGE) {
            // An empty grantResults counts as denied, and only the first entry is read because
            // each request asks for a single permission.
            mIsPermResult = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Cleared last, so the answer is stored before the waiting loop is told to stop.
            mIsPermAction = false;
        }
    }

    /**
     * 一般的なモーションイベント発生時の処理です
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // SGEイベント処理
        if (app.dispatchGenericMotionEvent(event)) {
            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * キーが押されたときの処理です
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // SGEイベント処理
        if (app.dispatchKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        Log.d("Tag","onDestroy");
        app.onDestroy();
        super.onDestroy();
    }

    /**
     * キーが押されたときの処理です
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // SGEイベント処理
        if (app.onKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        app.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Log.d("Tag","onPause");
        super.onPause();
        // Each lifecycle callback logs, calls the framework first and then forwards to the engine,
        // except onDestroy, which shuts the engine down before the framework's own teardown.
        app.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d("Tag","onRestart");
        super.onRestart();
        app.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d("Tag","onResume");
        super.onResume();
        app.onResume();
        // A Drive task exists only after a load or save, and if one was made, its receiver is
        // stopped each time the activity resumes.
        if (mGoogleDriveTask!=null) {
            mGoogleDriveTask.receiverStop();
        }
    }

    @Override
    protected void onStart() {
        Log.d("Tag","onStart");
        super.onStart();
        app.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("Tag","onStop");
        super.onStop();
        app.onStop();
    }

    /**
     * フォーカスが変更された時の処理です
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        app.onWindowFocusChanged(hasFocus);
    }

    public void signin(Intent signInIntent) {
        // The result comes back through activityResultLauncher's callback, which hands the data to
        // the current Drive task.
        activityResultLauncher.launch(signInIntent);
    }

    public int getApiLv() {
        return Build.VERSION.SDK_INT;
    }

    public String getLoadDataGoogleDrive() {
        return mGoogleDriveTask.getLoadData();
    }

    public int getSupportABICount(){
        return mAbisList.size();
    }

    public String getSupportABI(int i){
        // An index at or past the count yields an empty string rather than an exception, while a
        // negative index still reaches List.get and throws.
        if(i<mAbisList.size()) {
            return mAbisList.get(i);
        }else{
            return "";
        }
    }

    public int getResultGoogleDrive() {
        // These getters report on the task from the most recent load or save, since each of those
        // replaces mGoogleDriveTask.
        return mGoogleDriveTask.getAccessResult();
    }

    public int getStatusGoogleDrive() {
        return mGoogleDriveTask.getAccessStatus();
    }

    public void loadGoogleDrive(String appName,String fileName){
        // The new task replaces any earlier one, so the results of a previous load or save are no
        // longer reachable.
        mGoogleDriveTask = new GoogleDriveTask(this, app.getSGE().getContext());
        mGoogleDriveTask.load(appName, fileName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in request code is forwarded to the Drive task whether or not the engine
        // consumed the result.
        if (!app.onActivityResult(requestCode,resultCode,data)) {
            // アプリ独自のイベントが行われなかった時は親クラスのイベントを行う
            super.onActivityResult(requestCode,resultCode,data);
        }

        if(mGoogleDriveTask!=null) {
            switch (requestCode) {
                case GoogleDriveTask.REQUEST_CODE_SIGNIN:
                    mGoogleDriveTask.getSignInAccount(data);
                    break;
                default:
                    break;
            }
        }
    }

    public void saveGoogleDrive(String appName,String fileName){
        mGoogleDriveTask = new GoogleDriveTask(this, app.getSGE().getContext());
        // The folder is savedata inside the engine context's internal files directory, written as
        // an absolute path with a trailing slash.
        String loadPath = app.getSGE().getContext().getFilesDir().getAbsolutePath() + "/savedata/";
        mGoogleDriveTask.save(loadPath,appName,fileName);
    }
}
