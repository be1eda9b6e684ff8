/*
 * Runs a save or a load of one text file against the user's Drive on an AsyncTask worker thread.
 * The public save(...) or load(...) stores its arguments in static fields, resets the state to
 * connecting, and calls execute with 1 or 0. doInBackground then runs save() or load(). Each of
 * those builds a Drive client through connectHttp and getCredentials, lists Drive entries page by
 * page, and matches a name made of the package name, a dot and the file name. Sign-in is handed to
 * the activity, and the worker blocks until getSignInAccount records the outcome. Callers poll
 * getAccessStatus and getAccessResult, then read getLoadData after a successful load.
 */
package jp.veltavia.sge;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * AsyncTask lets an instance execute only once, so each save or load needs a new instance; the
 * state is static, so status, result and loaded data outlive the instance that produced them.
 */
public class GoogleDriveTask extends AsyncTask<Integer, Void, Integer> {

    static final int REQUEST_CODE_SIGNIN = 9003;

    /**
     * Status codes: NONE before any run, CONNECTING from the public save/load call until
     * doInBackground publishes, CONNECT_END once the work has finished.
     */
    private static final int CLOUD_STATUS_NONE = 0;
    private static final int CLOUD_STATUS_CONNECTING = 1;
    private static final int CLOUD_STATUS_CONNECT_END = 2;

    /**
     * Result codes published through getAccessResult; every failure path also sets status
     * CONNECT_END.
     */
    private static final int CLOUD_RESULT_NONE = 0;
    private static final int CLOUD_RESULT_SCCESS = 1;
    private static final int CLOUD_RESULT_FAILD_SAVE = 2;
    private static final int CLOUD_RESULT_FAILD_LOAD_FILE_NOT_EXIST = 3;
    private static final int CLOUD_RESULT_FAILD_LOAD_FILE_BREAK = 4;
    private static final int CLOUD_RESULT_FAILD_FILE_LIST_GET = 5;
    private static final int CLOUD_RESULT_FAILD_TRYCATCH = 98;
    /**
     * Reported in place of the work result when getFileList treated an error as invalid
     * authentication and deleted the token directory.
     */
    private static final int CLOUD_RESULT_RETRY = 100;

    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * Used for the account credential; getCredentials requests the same scope string again in the
     * sign-in options.
     */
    private static final List<String> DRIVE_SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.file");

    private static String m_ApplicationName;
    private static String m_TokensDirectoryPath;
    private static String m_SaveFolderName;
    private static String m_LoadDirName;
    /**
     * UTF-8 text of the last downloaded file; load() clears it at start and leaves it null when
     * the file is not found.
     */
    private static String m_LoadData = null;
    private static String m_SaveDirName;
    private static String m_SaveFileName;
    /**
     * Working pair written by the worker while it runs; doInBackground copies it to the volatile
     * pair below.
     */
    private static int m_ExeStatus = CLOUD_STATUS_NONE;
    private static int m_ExeResult = CLOUD_RESULT_NONE;

    /**
     * Published pair read by polling threads; volatile so writes from the worker are seen without
     * locking.
     */
    private static volatile int m_CloudStatus = CLOUD_STATUS_NONE;
    private static volatile int m_CloudResult = CLOUD_RESULT_NONE;
    private static String m_CredentialString = null;
    /**
     * 0 while waiting, 1 after a successful sign-in, -1 after a failed one; volatile because
     * getCredentials polls it on the worker while getSignInAccount writes it from another thread.
     */
    private static volatile int m_SinInResult = 0;
    /**
     * Set only by getSignInAccount; getCredentials also requires it non-null before it reuses a
     * cached account, so a fresh process always shows sign-in again.
     */
    private static GoogleSignInAccount m_GoogleSignInAccount = null;

    private GoogleSignInClient mGoogleSignInClient;

    SgeActivity mSgeActivity;
    Context     mContext;
    /**
     * Set by getFileList when an error message mentions "invalid"; doInBackground then reports
     * RETRY.
     */
    boolean     mRetry;
    private static GsonFactory JacksonFactory;
    private static String m_AuthCode;
    private static String m_IdToken;



    /**
     * The package name serves as the Drive application name, the Drive folder name and a segment
     * of the token path; the token path is relative and getFileList places it under the app's
     * files directory.
     */
    public GoogleDriveTask(SgeActivity sgeActivity, Context context){
        mSgeActivity = sgeActivity;
        mContext = context;

        m_ApplicationName = sgeActivity.getPackageName();
        m_SaveFolderName = mSgeActivity.getPackageName();
        m_TokensDirectoryPath =  "Android/data/" + mSgeActivity.getPackageName() + "/token";

        mRetry = false;
    }

    /**
     * May block for sign-in, since getCredentials runs inside it; on any throwable it records
     * TRYCATCH and returns null. The root URL comes from the system property sge.drive.rootUrl
     * when set, else the library default.
     */
    private Drive connectHttp(){
        Log.d("Tag", "connectHttp");

        Drive service = null;
        try {
            NetHttpTransport httpTransport = new NetHttpTransport();

            service = new Drive.Builder(httpTransport, JSON_FACTORY, getCredentials())
                    .setApplicationName(m_ApplicationName)
                    .setRootUrl(System.getProperty("sge.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                    .build();
        }catch (Throwable e){
            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(e.getMessage());
        }
        return service;
    }

    /**
     * No parent is set, so the folder is created in the Drive root; only the id field is requested
     * back. Returns null after recording TRYCATCH on failure.
     */
    private File createFolder(Drive drive, String folderName){

        File resultFile = null;

        try {

            // フォルダの情報を設定
            File fileMetaData = new File();
            fileMetaData.setName(folderName);
            fileMetaData.setMimeType("application/vnd.google-apps.folder");

            // フォルダを作成
            resultFile = drive.files().create(fileMetaData).setFields("id").execute();

            Debug.logI("Folder ID: " + resultFile.getId());

        }catch (Throwable e){

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(e.getMessage());

        }
        return resultFile;
    }

    /**
     * フォルダ削除
     */
    private boolean deleteFolder(java.io.File file){
        return deleteFolderMain(file);
    }

    /**
     * フォルダ削除（内部コア）
     */
    private boolean deleteFolderMain(java.io.File file){
        boolean result = true;
        if (file.exists()) {
            if (file.isFile()) {
                if (file.delete()){
                    System.out.println("ファイル削除");
                }
            } else if (file.isDirectory()) {
                java.io.File[] files = file.listFiles();
                // Children go first because File.delete removes a directory only when it is empty.
                for (int i = 0; i < files.length; i++) {
                    if (deleteFolderMain(files[i]) == false){
                        result = false;
                    }
                }
                if (file.delete() == false){
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * ファイルダウンロード
     */
    private void fileDownload(Drive drive, String fileName){

        try {

            // ダウンロード先
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // ダウンロード
            drive.files().get(fileName).executeMediaAndDownloadTo(outputStream);

            byte[] strmByte = outputStream.toByteArray();

            m_LoadData = new String(strmByte, "UTF-8");

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_SCCESS;

        } catch (Throwable e){

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(e.getMessage());
        }

    }

    /**
     * ファイルアップロード
     */
    private File fileUpload(Drive drive, String fileName, String fileDirName, String fileFileName, boolean overwrite, String overvriteId, String parentId){

        File resultFile = null;

        try {
            // ファイルの情報を設定
            File fileMetaData = new File();
            fileMetaData.setName(fileName);
            fileMetaData.setParents(Collections.singletonList(parentId));

            // ファイル内容
            java.io.File filePath = new java.io.File(fileDirName + fileFileName);
            FileContent mediaContent = new FileContent("text/plain", filePath);

            if (overwrite == true && overvriteId != null){
                //更新
                resultFile = drive.files().update(overvriteId, null, mediaContent).execute();
            }else{
                //新規
                resultFile = drive.files().create(fileMetaData, mediaContent)
                    .setFields("id, parents")
                    .execute();
            }

        }catch (Throwable e){

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(e.getMessage());
        }

        return resultFile;
    }


    /**
     * Builds sign-in options asking for the drive.file scope and email, then returns a credential
     * bound to an account, or null when sign-in fails. It blocks until sign-in finishes, so it
     * must run off the main thread; here it runs on the AsyncTask worker.
     */
    private GoogleAccountCredential getCredentials() throws IOException {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mSgeActivity, gso);


        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                mContext, DRIVE_SCOPES);



        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        // Both must hold: the account the platform remembers and the account this process recorded
        // in getSignInAccount.
        if (account != null && m_GoogleSignInAccount != null){
            credential.setSelectedAccount(account.getAccount());

            Log.d("Tag", "getCredentials success1");

            return credential;
        }

        // サインインの結果
        m_SinInResult = 0;

        // サインインインテントを開始（サインインダイアログが表示される）
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mSgeActivity.signin(signInIntent);

        // サインインの結果が返るまで待機
        while(m_SinInResult == 0){

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // サインインの結果に従い、アカウントを設定
        if (m_SinInResult == 1 && m_GoogleSignInAccount != null){
            credential.setSelectedAccount(m_GoogleSignInAccount.getAccount());

            Log.d("Tag", "getCredentials success2");

            return credential;
        }

        Log.d("Tag", "getCredentials failed");
        return null;
    }

    /**
     * ファイル一覧を取得
     */
    private List<File> getFileList(Drive drive){

        List<File> files = null;

        try {

            // Pages of at most 10 entries; nextPageToken is followed, so save and load search
            // every entry.
            FileList result = drive.files().list()
                    .setPageSize(10)
                    .setFields("nextPageToken, files(id, name, resourceKey)")
                    .execute();

            files = result.getFiles();
            while (result.getNextPageToken() != null) {
                result = drive.files().list()
                        .setPageSize(10)
                        .setPageToken(result.getNextPageToken())
                        .setFields("nextPageToken, files(id, name, resourceKey)")
                        .execute();
                // Appends to the list object returned with the first page.
                files.addAll(result.getFiles());
            }

        }catch (Throwable e){

            String message = e.getMessage();
            // An exception message containing "invalid" or "Invalid" is taken as invalid
            // authentication; that branch leaves the status unchanged and relies on mRetry.
            int invalid = message.indexOf("invalid");
            int Invalid = message.indexOf("Invalid");
            if (invalid == -1 && Invalid == -1){
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            }else{
                // 認証が無効な場合はトークンを削除して再試行させる
                java.io.File file1 = new java.io.File(mContext.getFilesDir() + java.io.File.separator + m_TokensDirectoryPath);
                deleteFolder(file1);

                mRetry = true;
            }
            Debug.logI(e.getMessage());

        }

        return files;
    }

    /**
     * 保存開始
     */
    public void save(String saveDirName, String saveFileName, String credentialString){
        m_SaveDirName = saveDirName;
        m_SaveFileName = saveFileName;
        m_ExeStatus = CLOUD_STATUS_CONNECTING;
        m_ExeResult = CLOUD_RESULT_NONE;
        m_CloudStatus = CLOUD_STATUS_CONNECTING;
        m_CloudResult = CLOUD_RESULT_NONE;
        m_CredentialString = credentialString;

        this.execute(1);
    }


    /**
     * ロード開始
     */
    public void load(String loadDirName, String credentialString){
        m_LoadDirName = loadDirName;
        m_ExeStatus = CLOUD_STATUS_CONNECTING;
        m_ExeResult = CLOUD_RESULT_NONE;
        m_CloudStatus = CLOUD_STATUS_CONNECTING;
        m_CloudResult = CLOUD_RESULT_NONE;
        m_CredentialString = credentialString;
        m_LoadData = null;

        this.execute(0);
    }

    /**
     * バックグランド処理
     */
    @Override
    protected Integer doInBackground(Integer... params) {

        // Mode 0 loads; any other value saves.
        int mode = params[0];
        if(mode == 0){
            load();
        }else {
            save();
        }

        // The m_Exe* pair is the working state. The m_Cloud* pair is what the getters expose,
        // copied only after the work ends, so pollers see CONNECTING until then. The result is
        // copied first, so a poller that sees the final status also sees its result.
        if (mRetry == true){
            m_CloudResult = CLOUD_RESULT_RETRY;
        }else{
            m_CloudResult = m_ExeResult;
        }

        m_CloudStatus = m_ExeStatus;

        return 0;
    }

    public void receiverStop(){

    }
    
    /**
     * 処理状態取得
     */
    public int getAccessStatus(){
        return m_CloudStatus;
    }

    /**
     * 処理結果取得
     */
    public int getAccessResult(){
        return m_CloudResult;
    }

    /**
     * ロードデータ取得
     */
    public String getLoadData(){
        return m_LoadData;
    }

    /**
     * タスクID取得
     */
    private int getMyAppId() {
        //自分のタスクidを取得
        int id = -1;
        ActivityManager amanager = (ActivityManager) mSgeActivity.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> task = amanager.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < task.size(); i++) {
            if (task.get(i).baseActivity.getPackageName() .equals(m_ApplicationName)) {
                id = task.get(i).id;
                break;
            }
        }

        return id;
    }

    /**
     * アクティブ化
     */
    private void moveTaskToFront(){
        int activityId = getMyAppId();
        // The positive check skips the -1 that getMyAppId returns when nothing matched.
        if (activityId > 0) {
            ((ActivityManager) mSgeActivity.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(activityId, ActivityManager.MOVE_TASK_WITH_HOME);
        }
    }


    /**
     * Takes the result intent of the sign-in activity and records the outcome for the worker
     * waiting in getCredentials.
     */
    public void getSignInAccount(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // アカウント取得
            m_GoogleSignInAccount = task.getResult(ApiException.class);
            Log.d("Tag", "Sign-in success");

            // アカウントが取得できたことを待機側に通知
            m_SinInResult = 1;

        } catch (ApiException e) {
            // アカウント取得できず、「ApiException」例外が発生している。
            // 失敗した理由は e.getStatusCode() メソッドで取得
            m_GoogleSignInAccount = null;
            Log.d("Tag", "Sign-in failed", e);

            m_SinInResult = -1;
        }
    }

    /**
     * アップロード
     */
    public void save(){
        Log.d("Tag", "save");
        try {

            Drive drive = connectHttp();

            String saveName = mSgeActivity.getPackageName() + "." + m_SaveFileName;

            List<File> fileList = getFileList(drive);
            if (fileList == null){
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_FILE_LIST_GET;
                Log.d("Tag", "save CLOUD_RESULT_FAILD_FILE_LIST_GET");
                return;
            }

            int file_count = fileList.size();
            Log.d("Tag", "save file_count:" + file_count);

            //セーブフォルダ存在チェック
            boolean folder_confirm = false;
            String folder_id = null;
            // The first entry named like the package is taken as the folder, whatever its type.
            for(int i=0 ; i<file_count ; i++) {
                File file = fileList.get(i);
                if (file.getName().equals(m_SaveFolderName)) {
                    folder_confirm = true;
                    folder_id = file.getId();
                    break;
                }
            }
            //セーブフォルダ作成
            if (folder_confirm == false){
                File folder = createFolder(drive, m_SaveFolderName);
                if (folder == null){
                    m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                    m_ExeResult = CLOUD_RESULT_FAILD_SAVE;
                    Log.d("Tag", "save CLOUD_RESULT_FAILD_SAVE");
                    return;
                }
                folder_id = folder.getId();
            }

            //ファイル作成
            boolean confirm = false;
            String confirm_id = null;
            // The name is matched across the whole listing, not just the folder; a match is
            // updated in place and keeps its current parent.
            for (int i=0 ; i<file_count ; i++){
                File file = fileList.get(i);
                if(saveName.equals(file.getName())){
                    confirm = true;
                    confirm_id = file.getId();
                    break;
                }
            }

            if (fileUpload(drive, saveName, m_SaveDirName, m_SaveFileName, confirm, confirm_id,folder_id) == null){
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_SAVE;
                Log.d("Tag", "save CLOUD_RESULT_FAILD_SAVE");

                return;
            }

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_SCCESS;
            Log.d("Tag", "save CLOUD_RESULT_SCCESS");

        } catch (Throwable e) {

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(e.getMessage());
        }
    }

    /**
     * ダウンロード
     */
    public void load(){
        Log.d("Tag", "load");
        try {

            Drive drive = connectHttp();

            String loadName =  mSgeActivity.getPackageName() + "." + m_LoadDirName;

            // Brings the app's task forward after connectHttp, which may have shown the sign-in
            // screen.
            moveTaskToFront();

            List<File> fileList = getFileList(drive);

            if (fileList == null){
                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_FILE_LIST_GET;
                Log.d("Tag", "load CLOUD_RESULT_FAILD_FILE_LIST_GET");
                return;
            }
            int file_count = fileList.size();
            Log.d("Tag", "load file_count:" + file_count);

            boolean confirm = false;
            String confirm_id = null;
            for (int i = 0; i < file_count; i++) {
                File file = fileList.get(i);
                if (loadName.equals(file.getName())) {
                    confirm = true;
                    confirm_id = file.getId();
                    break;
                }
            }

            if (confirm == true) {
                fileDownload(drive, confirm_id);
            } else {
                m_LoadData = null;

                m_ExeStatus = CLOUD_STATUS_CONNECT_END;
                m_ExeResult = CLOUD_RESULT_FAILD_LOAD_FILE_NOT_EXIST;
                Log.d("Tag", "load CLOUD_RESULT_FAILD_LOAD_FILE_NOT_EXIST");
            }
        }catch (Throwable e){

            m_ExeStatus = CLOUD_STATUS_CONNECT_END;
            m_ExeResult = CLOUD_RESULT_FAILD_TRYCATCH;
            Debug.logI(e.getMessage());
        }
    }
}
