/*
 * Static bridge between Java and the native library jniproxy. The lifecycle entry points are
 * native methods. The onListenerResult overloads wrap a single int or string into arrays and
 * funnel every callback into two natives: one takes an int array with a byte array, the other an
 * int array with a string array.
 */
package jp.veltavia.sge;

public class JNI {
    /////////////////////////////////////////////////
    // C++ <======> Java
    //constant
    final static int OnClose=0, OnPause=1, OnResume=2, OnTouchDown=3, OnTouchUp=4, OnTouchMove=5, OnSurfaceCreated=6, OnSurfaceChanged=7, OnDrawFrame=8,OnSurfaceDestroyed=9;
    final static int OnRotateBegin=10,OnRotateEnd=11,OnBatteryChanged=12,OnNetworkStateChanged=13,OnDeviceLost=14,OnDeviceLostGL=15;
    //main---------
    ////////////////////////////////////////////////
    /**
     * アプリが初期化されたときに呼び出される
     * @param dataDir assets の実体
     * @return アプリのハンドル
     */
    native static long onCreate(String dataDir);
    /**
     * アプリの実行を開始したときに呼び出される
     * @param appHandle アプリの連想値
     */
    native static void onStart(Object appHandle);
    /**
     * アプリの実行を中断したときに呼び出される
     */
    native static void onDestroy();
    ////////////////////////////////////////////////
    //AndroidEvent-------
    ////////////////////////////////////////////////
    /**
     * アプリからのコールバックに対して返値の要らない処理を呼び出す
     * @param param コールバックから渡されたパラメータ
     * @return 処理結果
     */
    public static int onListenerResult(int param){
        // Calls without a byte payload pass null data.
        return onListenerResultIABA(new int[]{param},null);
    }
    public static int onListenerResult(int param, String str){
        return onListenerResultIASA(new int[]{param},new String[]{str});
    }
    public static int onListenerResult(int param, String[] strs){
        return onListenerResultIASA(new int[]{param},strs);
    }
    //
    public static int onListenerResult(int[] params){
        return onListenerResultIABA(params,null);
    }
    public static int onListenerResult(int[] params, byte[] data){
        return onListenerResultIABA(params,data);
    }
    public static int onListenerResult(int[] params, String str) {
        return onListenerResultIASA(params, new String[]{str});
    }
    public static int onListenerResult(int[] params, String[] strs){
        return onListenerResultIASA(params,strs);
    }
    native static int onListenerResultIABA(int[] params, byte[] data);
    native static int onListenerResultIASA(int[] params,String[] strs);
    ////////////////////////////////////////////////
    static {
        // Runs when the class initialises, before any native call here; if the library is missing,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("jniproxy");
    }
}
