/*
 * Wraps an Android WebView so native code can show, load, navigate and remove a browser view, and
 * receive page events through JNI. Each public method except the auth and post-data setters runs
 * its private underscore counterpart on the UI thread through sge.runOnUiThreadWait. A single
 * state bitfield is shared by those methods and the WebViewClient callbacks: its low 16 bits are
 * caller options and its upper bits track loading and cancellation. Events go to
 * JNI.onListenerResult as an int array of the two listener halves and an event code, plus a URL.
 * show must come first, because it creates the view the other calls use, and hide destroys it.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

public class WebView {
    private FrameLayout lay;
    private android.webkit.WebView webView;
    private SGE sge;
    /**
     * The native listener pointer is kept as two ints, low and high, and passed back in that order
     * in every event array.
     */
    private int nativeClassL;
    private int nativeClassH;
    /**
     * These two fields carry the answers from the UI-thread runnables back to the calling thread.
     */
    private boolean _canGoForward = false;
    private boolean _canGoBack = false;
    
    private String username;
    private String password;
    private String host;
    private String realm;
    /**
     * Holds the HTML last loaded in HTML-code mode, so the mailto handler can load it again; it is
     * null after a URL load.
     */
    private String htmlCode;
    /**
     * One-shot POST body: loadSel sends it with the next URL load and then clears it.
     */
    private byte[] postdata;

    // WebView.state
    private int state;
    private static final int STT_OPEN_BROWSER   = 0x0001;
    private static final int STT_HTML_CODE      = 0x0002;
    private static final int STT_CLEAR_CACHE    = 0x0004;
    private static final int STT_DISABLE_LONGPRESS = 0x0008;
    private static final int STT_BUGWORKAROUND  = 0x1000;
    private static final int STT_FIT_WIDTH      = 0x0800;
    private static final int STT_LOAD           = 0x00010000; 
    private static final int STT_CANCEL         = 0x00020000;
    private static final int STT_CANCELED       = 0x00040000;
    private static final int STT_SHOULDSTARTLOAD= 0x10000000;
    /**
     * Keeps only the internal bits, so load can replace the options without losing load tracking.
     */
    private static final int STT_SYS_MASK       = (~0xffff);

    /**
     * These codes are the third element of each event array sent to JNI.onListenerResult.
     */
    private static final int OnError            = 0;
    private static final int OnCancel           = 1;
    private static final int OnShouldStartLoad  = 2;
    private static final int OnPageStart        = 3;
    private static final int OnPageFinish       = 4;
    
    /**
     * For example, a listenerPtr of 0x0000000500000003 gives nativeClassL 3 and nativeClassH 5.
     */
    public WebView(SGE sge, long listenerPtr) {
        this.sge = sge;
        this.nativeClassL = (int) listenerPtr;
        this.nativeClassH = (int) (listenerPtr >> 32);
    }


    /**
     * Does nothing unless a load is being tracked.
     */
    private void cancel_() {
        if((state & STT_LOAD)!=0) {
            // STT_SHOULDSTARTLOAD is set only while the OnShouldStartLoad callback runs, so a
            // cancel made from inside that callback sets STT_CANCEL and shouldOverrideUrlLoading
            // then blocks the navigation.
            if((state & STT_SHOULDSTARTLOAD)!=0) {
                state |= STT_CANCEL;
            }
            // With STT_CANCELED set, the next onPageFinished reports OnCancel instead of
            // OnPageFinish.
            state |= STT_CANCELED;
            webView.stopLoading();
        }
    }

    /**
     * The layout is removed from its parent before the view is destroyed.
     */
    private void hide_() {
        sge.getCurrentView().removeView(lay);
        lay.removeView(webView);
        lay = null;
        if ((state&STT_LOAD)!=0) {
            webView.stopLoading();
        }
        // Detaching the client stops any later callback from touching state or calling into native
        // code after destroy.
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    private void loadSel(String url) {
        // Callbacks report start and finish events only while this bit is set.
        state |= STT_LOAD;
        if((state&STT_CLEAR_CACHE)!=0) {
            webView.clearCache(true);
        }
        
        if((state&STT_FIT_WIDTH)!=0) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        
        htmlCode = null;
        // In HTML-code mode the url argument is the markup itself, not an address.
        if((state&STT_HTML_CODE)!=0) {
            htmlCode = url;
            webView.loadDataWithBaseURL("about:blank", url, "text/html", "utf-8", null);
        } else {
            if (postdata != null) {
                webView.postUrl(url, postdata);
            } else {
                webView.loadUrl(url);
            }
        }
        postdata = null;
    }

    /**
     * A negative flags value keeps the current options. For example, state 0x00010802 with flags
     * 0x0001 becomes 0x00010000 after the mask and 0x00010001 after the OR.
     */
    private void load_(String url, int flags) {
        if(flags>=0) {
            state &= STT_SYS_MASK;
            state |= flags;
        }
        // Any load still running is stopped and marked canceled before the new one starts.
        cancel_();
        loadSel(url);
    }

    private void move_(int l, int t, int r, int b) {
        lay.setPadding(l, t, r, b);
    }

    private void reload_() {
        webView.reload();
    }
    
    private void show_(String url, int l, int t, int r, int b, int bgColor) {
        Context context = sge.getContext();

        // The view and its client are fully set up before loadSel runs, so the first page already
        // produces events.
        webView = new android.webkit.WebView(context);
        if (username != null) {
            // HTTP認証
            WebViewDatabase wvd = WebViewDatabase.getInstance(context);
            // Stored credentials are cleared and replaced with the ones from
            // setAuthUsernamePassword. onReceivedHttpAuthRequest later looks them up by host and
            // realm.
            wvd.clearHttpAuthUsernamePassword();
            webView.setHttpAuthUsernamePassword(host, realm, username, password);        
        }
        webView.setBackgroundColor(bgColor);
        webView.setWebViewClient( new WebViewClient() {
            private String loginCookie;
            @Override
            public void onLoadResource(android.webkit.WebView view, String loadingString) {
                Debug.logI("onLoadResource: "+loadingString);
                CookieManager manager = CookieManager.getInstance();
                // This keeps the cookie of the most recently loaded resource of the page's own
                // host. It is written back to the finished page URL.
                String host = Uri.parse(loadingString).getHost();
                if (host != null && view.getUrl() != null && host.equals(Uri.parse(view.getUrl()).getHost())) {
                    loginCookie = manager.getCookie(loadingString);
                }
            }
 
            @Override
            public void onPageFinished(android.webkit.WebView view, String endLoadUrlString) {
                Debug.logI("onPageFinished: "+endLoadUrlString);
                super.onPageFinished(view, endLoadUrlString);
                if (loginCookie != null) {
                    CookieManager manager = CookieManager.getInstance();
                    manager.setCookie(endLoadUrlString, loginCookie);
                }

                if((state&STT_LOAD)!=0) {
                    int arr[] = { nativeClassL, nativeClassH, (state&STT_CANCELED)!=0?OnCancel:OnPageFinish };
                    JNI.onListenerResult(arr, endLoadUrlString);
                }
                // Both bits are cleared after reporting, so a later finish without a new load
                // reports nothing.
                state &= ~(STT_LOAD | STT_CANCELED);
                webViewLoadComplete(view);
                System.gc();
            }
            @Override
            public void onPageStarted(android.webkit.WebView view, String beginLoadUrlString,  Bitmap favicon) {
                Debug.logI("onPageStarted: "+beginLoadUrlString);
                super.onPageStarted(view, beginLoadUrlString, favicon);
                // Navigations handed off to the mail or browser intent clear STT_LOAD, so their
                // page events are not reported.
                if((state&STT_LOAD)!=0) {
                    int arr[] = { nativeClassL, nativeClassH, OnPageStart };
                    JNI.onListenerResult(arr, beginLoadUrlString);
                }
            }
            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                Debug.logI("onReceivedError: "+description+" URL:" + failingUrl);
                // Unlike the start and finish events, an error is reported even when no load is
                // being tracked.
                state &= ~(STT_LOAD | STT_CANCELED);
                int arr[] = { nativeClassL, nativeClassH, OnError };
                JNI.onListenerResult(arr, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(android.webkit.WebView view,
                    HttpAuthHandler handler, String host, String realm) {
                Debug.logI("onReceivedHttpAuthRequest: host=" + host + " / realm=" + realm);
                if (handler.useHttpAuthUsernamePassword() && view != null) {
                    // port番号を削る。
                    int index = host.lastIndexOf(":");
                    if (index < 0) {
                        index = host.length();
                    }
                    String domainName = host.substring(0, index);
                    String credentials[] = view.getHttpAuthUsernamePassword(domainName, realm);
                    if (credentials != null && credentials.length == 2) {
                        handler.proceed(credentials[0], credentials[1]);
                        return;
                    } else {
                        Debug
                        .logD("Could not find username/password for domain: " + host +
                              " with realm = " + realm);
                    }
                }
                // Reached when the handler declines stored credentials or none match.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                Debug.logI("shouldOverrideUrlLoading: " + url);
                // A link navigation counts as a tracked load from here on, and any earlier cancel
                // mark no longer applies.
                state &= ~STT_CANCELED;
                state |= STT_LOAD;

                // メールアドレスをクリックした時の処理
                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url); 
                    Intent intent = new Intent( Intent.ACTION_SENDTO, uri ); 
                    state &= ~STT_LOAD;
                    context.startActivity(intent);
                    // Returning true stops the WebView from following the mailto link. In
                    // HTML-code mode the stored markup is loaded again after the reload.
                    view.reload();
                    if (htmlCode != null) {
                        webView.loadDataWithBaseURL("about:blank", htmlCode, "text/html", "utf-8", null);
                    }
                    return true;
                }

                int arr[] = { nativeClassL, nativeClassH, OnShouldStartLoad };
                state |= STT_SHOULDSTARTLOAD;
                // Native code may call cancel during this call; the flag set just before tells
                // cancel_ to set STT_CANCEL.
                JNI.onListenerResult(arr, url);
                state &= ~STT_SHOULDSTARTLOAD;

                if ((state&STT_CANCEL) != 0) {
                    state &= ~(STT_LOAD|STT_CANCEL|STT_CANCELED);
                    int arr2[] = { nativeClassL, nativeClassH, OnCancel };
                    JNI.onListenerResult(arr2, url);
                    // Returning true blocks the navigation, and the native side receives OnCancel
                    // instead of a page start.
                    return true;
                } else if ((state&STT_OPEN_BROWSER) != 0) {
                    Uri uri = Uri.parse(url); 
                    Intent intent = new Intent( Intent.ACTION_VIEW, uri ); 
                    state &= ~STT_LOAD;
                    context.startActivity(intent);
                    return true;
                } else {
                    // false lets the WebView load the URL itself.
                    return false;
                }
                
            }
        });
        if ((state & STT_DISABLE_LONGPRESS) != 0) {
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    // Returning true consumes the long press, so the WebView's default long-press
                    // handling does not run.
                    return true;
                }
            });
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        webView.getSettings().setJavaScriptEnabled(true); 
        webView.getSettings().setDomStorageEnabled(true);
        // DOM storage data goes under the app-private "localstorage" directory.
        String lsPath=context.getDir("localstorage", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(lsPath);
        
        webView.requestFocus(View.FOCUS_DOWN);
        loadSel(url);
        lay = new FrameLayout(context);
        if((state&STT_BUGWORKAROUND)!=0) {
            lay.setBackgroundColor(0x01000000);
        }
        lay.setPadding(l, t, r, b);
        lay.addView(webView);
        sge.getCurrentView().addView(lay);
    }    

    
    /**
     * Called after each finished page to release drawing caches and memory held by the view.
     */
    private void webViewLoadComplete(android.webkit.WebView view){
        view.clearAnimation();
        view.clearDisappearingChildren();
        view.destroyDrawingCache();
        view.freeMemory();
    }
    
    public boolean canGoBack() {
        // The result is read from the field after the UI-thread wait returns.
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
               _canGoBack = webView.canGoBack();
            }
        });
        return _canGoBack;
    }

    public boolean canGoForward() {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
                _canGoForward = webView.canGoForward();
            }
        });
        return _canGoForward;
    }

    public void cancel() {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
               cancel_();
            }
        });
    }

    /**
     * Not run on the UI thread; it only clears the body that the next load would send.
     */
    public void clearPostData() {
        postdata = null;
    }

    public void goBack() {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
               webView.goBack();
            }
        });
    }

    public void goForward() {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
               webView.goForward();
            }
        });
    }

    public void hide() {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
               hide_();
            }
        });
    }

    public void load(final String str, final int stt) {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
                load_(str, stt);
            }
        });
    }

    public void move(final int l, final int t, final int r, final int b) {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
                move_(l, t, r, b);
            }
        });
    }

    public void reload() {
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
                reload_();
            }
        });
    }

    /**
     * Stored values are used only in show_, so they must be set before show to take effect.
     */
    public void setAuthUsernamePassword(String username, String password, String host, String realm) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.realm = realm;
    }

    /**
     * The body is sent with the next URL load, whether from show or load, unless HTML-code mode is
     * on.
     */
    public void setPostData(byte[] postData) {
        this.postdata = postData;
    }


    public void show(final String str, final int l, final int t, final int r, final int b, int state,  final int bgColor) {
        // The whole state is replaced, including the internal bits, before the UI-thread work
        // starts.
        this.state = state;
        sge.runOnUiThreadWait(new Runnable() {
            @Override
            public void run() {
                show_(str, l, t, r, b, bgColor);
            }
        });
    }

}
