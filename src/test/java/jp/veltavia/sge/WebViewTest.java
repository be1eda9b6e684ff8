package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebViewTest extends EngineTest {
    private static final long HANDLE = 0x0000000A00000009L;   // "9 10"
    private static final String PAGE = "https://example.com/";

    @Test
    public void pageEventsCancelAndNavigation() {
        assertTrue(sge.WebView_setWebContentsDebuggingEnabled(true));
        WebView web = sge.createWebView(HANDLE);
        fromEngine(() -> web.show(PAGE, 1, 2, 3, 4, 0, Color.WHITE));
        ViewGroup lay = (ViewGroup) sge.getCurrentView().getChildAt(1);
        android.webkit.WebView view = (android.webkit.WebView) lay.getChildAt(0);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        clearEngine();
        client.onPageStarted(view, PAGE, null);
        // The page's own cookie is written back to it; another site's stays with that site.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(PAGE, "login=1");
        cookies.setCookie("https://ads.example.net/", "track=2");
        client.onLoadResource(view, PAGE + "logo.png");
        client.onLoadResource(view, "https://ads.example.net/pixel.gif");
        client.onPageFinished(view, PAGE);
        assertEquals("login=1", cookies.getCookie(PAGE));
        client.onPageFinished(view, PAGE);
        assertFalse(client.shouldOverrideUrlLoading(view, PAGE + "next"));

        // The engine cancels from inside OnShouldStartLoad.
        reply = line -> {
            if (line.equals("IASA 9 10 2 | " + PAGE + "stop")) web.cancel();
        };
        assertTrue(client.shouldOverrideUrlLoading(view, PAGE + "stop"));
        reply = null;

        fromEngine(() -> web.load(PAGE + "b", -1));
        fromEngine(web::cancel);
        client.onPageFinished(view, PAGE + "b");
        client.onReceivedError(view, -2, "unreachable", PAGE + "c");
        assertEquals(Arrays.asList("IASA 9 10 3 | " + PAGE, "IASA 9 10 4 | " + PAGE, "IASA 9 10 2 | " + PAGE + "next",
                "IASA 9 10 2 | " + PAGE + "stop", "IASA 9 10 1 | " + PAGE + "stop", "IASA 9 10 1 | " + PAGE + "b",
                "IASA 9 10 0 | " + PAGE + "c"), engine());

        shadowOf(view).setCanGoBack(true);
        AtomicBoolean back = new AtomicBoolean(), forward = new AtomicBoolean(true);
        fromEngine(() -> back.set(web.canGoBack()));
        fromEngine(() -> forward.set(web.canGoForward()));
        assertTrue(back.get());
        assertFalse(forward.get());
        fromEngine(web::goBack);
        fromEngine(web::goForward);
        fromEngine(web::reload);
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        web.setPostData("id=1".getBytes());
        web.clearPostData();
        web.setAuthUsernamePassword("user", "pass", "example.com", "realm");
        fromEngine(() -> web.move(5, 6, 7, 8));
        assertEquals(6, lay.getPaddingTop());
        fromEngine(web::hide);
        assertEquals(1, sge.getCurrentView().getChildCount());
    }
}
