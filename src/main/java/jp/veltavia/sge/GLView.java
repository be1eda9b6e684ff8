/*
 * Hosts the OpenGL ES surface for the sge object. The constructor picks the ES version, probing it
 * with a short-lived EGL context when 3.x is requested, and sets up a translucent RGBA8 surface
 * that is redrawn only on request. Each requestRender arms a one-count latch that the nested
 * Renderer releases after its frame, so onPause can block until that frame is done. The Renderer
 * forwards surface creation, size and rotation events and each frame to native code through JNI
 * and sge. Touch input goes to Touch unless sge is finishing.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

// GLSurfaceView の拡張クラス
class GLView extends GLSurfaceView {
    // OpenGL ES のバージョンを設定するための定数
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static int EGL_OPENGL_ES2_BIT = 0x0004;

    // 描画待ち用のシグナル
    private CountDownLatch signal_draw;

    private SGE sge;
    /**
     * Last surface size from onSurfaceChanged. Both stay 0 until the first call, and onPause uses
     * that to skip its wait-and-black-frame sequence.
     */
    private int glW;
    private int glH;
    /**
     * Version as major*10+minor, e.g. 20 or 32, the form getNum produces.
     */
    private int glesNum;
    /**
     * Set by onPause before its last requestRender and cleared by onResume. The GL thread reads it
     * to choose the black-frame path.
     */
    private boolean isPause;
    /**
     * Set only by requestRender and consumed by onDrawFrame, so a frame drawn without such a
     * request does nothing and does not release the latch.
     */
    private boolean reqRender;

    /**
     * Runs on the GL thread. The surface callbacks send the sge object's two native class values
     * followed by an event code, while each frame goes through sge.onListenerResult.
     */
    protected class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(GL10 gl) {
            if (!reqRender) {
                return;
            }
            // Cleared before drawing, so one request yields at most one frame of work.
            reqRender = false;
            // While paused, the native side gets OnDeviceLostGL and the surface is cleared to black
            // instead of the regular OnDrawFrame.
            if (isPause) {
                sge.onListenerResult(JNI.OnDeviceLostGL);
                // 画面を黒で塗りつぶす
                gl.glViewport(0, 0, glW, glH);
                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            } else {
                sge.onListenerResult(JNI.OnDrawFrame);
            }
            // Counted down on both paths, releasing a waitDraw blocked on this request's latch.
            signal_draw.countDown();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            Debug.logI("GLView#Renderer#onSurfaceChanged: w = " + w + " / h = " + h);
            // l and H go first in every event array sent below.
            int l = sge.getSysEventNativeClassL();
            int H = sge.getSysEventNativeClassH();
            int orientation = sge.getOrientation();
            // On a rotation, OnRotateBegin with the new orientation goes before the size event and
            // OnRotateEnd after it. nowOrientation is updated last so that OnRotateEnd still
            // carries the previous value.
            if (sge.nowOrientation != orientation) {
                // Example: if nowOrientation is 0 and getOrientation returns 1, native code
                // receives OnRotateBegin 1, then OnSurfaceChanged w h, then OnRotateEnd 0.
                JNI.onListenerResult(new int[]{l, H, JNI.OnRotateBegin, orientation});
            }
            JNI.onListenerResult(new int[]{l, H, JNI.OnSurfaceChanged, w, h});
            if (sge.nowOrientation != orientation) {
                JNI.onListenerResult(new int[]{l, H, JNI.OnRotateEnd, sge.nowOrientation});
                sge.nowOrientation = orientation;
            }
            // Stored after the events are sent; onDrawFrame uses it for the black-frame viewport
            // and onPause for its size check.
            glW = w;
            glH = h;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Debug.logI("GLView#Renderer#onSurfaceCreated");
            JNI.onListenerResult(new int[]{sge.getSysEventNativeClassL(), sge.getSysEventNativeClassH(), JNI.OnSurfaceCreated});
        }
    }

    // Adreno の型を整数値に変換する
    private int getAdrenoID(String renderer) {
        // A renderer string that is exactly "Adreno" or contains "AMD Z430" gets a fixed id. Other
        // strings containing "Adreno" get getNum's result, e.g. "Adreno (TM) 640" gives 640, and
        // any other string gives 0.
        if (renderer.equals("Adreno") || renderer.indexOf("AMD Z430") >= 0) {
            return 0x00c8;
        } else {
            if (renderer.indexOf("Adreno") >= 0) {
                return getNum(renderer);
            } else {
                return 0x0000;
            }
        }
    }

    // 文字列から 10 進数表記の数値を取得
    // 少数には対応していません
    private int getNum(String str) {
        // Non-digits before the first digit are skipped while n is 1, dots after it are skipped,
        // and any other character ends the scan, so digits around dots are joined. "OpenGL ES 3.2
        // V@..." yields 32, "OpenGL ES 2.0" yields 20, and a string with no digits yields 0.
        int value = 0;
        int n = 1;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            int ch = str.charAt(i);
            if (ch >= '0' && ch <= '9') {
                value *= 10;
                ch -= '0';
                value += ch;
                // n only records whether a digit has been read; its size is never used.
                n *= 10;
            } else if (n > 1 && ch != '.') {
                break;
            }
        }
        return value;
    }

    // OpenGL バージョン取得用の簡易コンテキストを作成・利用して OpenGL ES バージョンを調査する
    private int testGLES() {
        Debug.logI("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // Runs on the calling thread before setRenderer starts the view's own GL thread.
        egl.eglInitialize(dpy, new int[2]);
        int[] configAttrs = new int[]{
                EGL10.EGL_RENDERABLE_TYPE,
                EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        // Takes the first config that can render ES 2 and discards the count output.
        egl.eglChooseConfig(dpy, configAttrs, configs, 1, new int[1]);
        EGLConfig config = configs[0];
        // The SurfaceTexture gives eglCreateWindowSurface a native window without an on-screen
        // view.
        SurfaceTexture texture = new SurfaceTexture(0);
        EGLSurface surface = egl.eglCreateWindowSurface(dpy, config, texture, null);

        int[] ctxtAttrs = new int[]{
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };
        EGLContext ctxt = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, ctxtAttrs);

        // glGetString needs a current context, which is why this one is made current first.
        egl.eglMakeCurrent(dpy, surface, surface, ctxt);
        String gl_version = GLES20.glGetString(GLES20.GL_VERSION);
        String gl_renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        Debug.logI("GL_VERSION: " + gl_version);
        Debug.logI("GL_RENDERER: " + gl_renderer);
        // A version string of 3.2 parses to 32, which the constructor compares against 30.
        int version = getNum(gl_version);
        getAdrenoID(gl_renderer);
        // EGL後処理
        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(dpy, ctxt);
        egl.eglDestroySurface(dpy, surface);
        texture.release();

        return version;
    }

    // 描画が終わるまで待つ
    private void waitDraw() {
        Debug.logI("GLView#waitDraw()");
        try {
            // Waits at most one second. On timeout or interrupt it returns as if the frame had
            // finished, and with the initial zero-count latch it returns at once.
            signal_draw.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    // コンストラクタ
    public GLView(Context context, SGE sge, int glesNum) {
        super(context);

        // A count of zero means a waitDraw before any requestRender does not block.
        signal_draw = new CountDownLatch(0);

        this.sge = sge;
        // OpenGL ES 1.x は未サポート
        if (glesNum < 3) {		//1.1の場合     2.0と同じ
            this.glesNum = 20;
        } else {
            // OpenGL ES バージョンの調査
            this.glesNum = testGLES();
            if (this.glesNum < 30) {
                // OpenGL ES 3.x 未対応機の場合は OpenGL ES 2.x を利用する
                Debug.logI("OpenGL ES 3.0 に対応していないので 2.0 にします。");
                glesNum = 2;
            }
        }

        getHolder().setFormat(PixelFormat.TRANSLUCENT); // 透過させるため
        // Passes the constructor argument as it stands at this point, not this.glesNum.
        setEGLContextClientVersion(glesNum);
        // 8 bits each for red, green, blue and alpha, with no depth or stencil buffer; the alpha
        // channel matches the translucent holder format.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(new Renderer());
        // Frames are drawn only after requestRender, which keeps reqRender and the latch in step.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    // タッチイベントの処理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While finishing, touches are consumed without being forwarded.
        if (sge.isFinish()) {
            return true;
        }
        return Touch.onTouchEvent(event, sge);
    }

    // OpenGL ES バージョンを返す
    public int getGLES() {
        return glesNum;
    }

    // Pauseイベントが来た時に呼ばれる
    @Override
    public void onPause() {
        Debug.logI("GLView#onPause()");
        // A view whose surface was never sized skips the sequence and only stops the GL thread.
        if (glW > 0 && glH > 0) {
            // Order matters: let a pending frame finish, send OnDeviceLost, switch to pause, then
            // draw and wait for one black frame before super.onPause stops the render thread.
            waitDraw();
            sge.onListenerResult(JNI.OnDeviceLost);
            isPause = true;
            requestRender();
            waitDraw();
        }
        super.onPause();
    }

    // Resumeイベントが来た時に呼ばれる
    @Override
    public void onResume() {
        Debug.logI("GLView#onResume()");
        // Cleared before the GL thread restarts, so the first frame after resume takes the normal
        // draw path.
        isPause = false;
        super.onResume();
    }

    // 描画を要求する
    @Override
    public void requestRender() {
        // A new one-count latch for each request, released later by onDrawFrame; any waitDraw
        // after this call waits on it.
        signal_draw = new CountDownLatch(1);
        reqRender = true;
        super.requestRender();
    }

    // 終了処理中でなければ描画を要求する
    public void requestRenderEx() {
        // Requests made while sge is finishing are dropped.
        if (!sge.isFinish()) {
            requestRender();
        }
    }
}
