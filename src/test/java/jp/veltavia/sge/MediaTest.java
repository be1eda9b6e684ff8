package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MediaTest extends EngineTest {
    private static final long HANDLE = 0x0000000800000007L;   // "7 8"

    @Test
    public void fontGlyphsWithMetricsAndCodeUnitEnds() {
        Font font = sge.createFont(HANDLE);
        clearEngine();
        fromEngine(() -> font.make("A\uD83D\uDE00g", 16));
        String[] f = engine().get(0).split(" ");
        // IABA L H cell-bytes px count baseline offset advances... ends... bytes=N
        assertEquals(Arrays.asList("IABA", "7", "8", "32", "16", "3"), Arrays.asList(f).subList(0, 6));
        int baseline = Integer.parseInt(f[6]);
        assertTrue(baseline > 0 && baseline < 16);
        for (int i = 8; i < 11; i++) assertTrue(Integer.parseInt(f[i]) > 1);
        assertEquals(Arrays.asList("1", "3", "4", "bytes=" + 32 * 16 * 3), Arrays.asList(f).subList(11, 15));
    }

    @Test
    public void httpReportsProgressDoneHeadersAndErrors() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch headersRead = new CountDownLatch(1);
        AtomicReference<String> received = new AtomicReference<>();
        server.createContext("/ok", ex -> {
            received.set(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.getResponseHeaders().add("X-Answer", "a");
            ex.getResponseHeaders().add("X-Answer", "b");
            ex.sendResponseHeaders(200, 5);
            try {
                headersRead.await();
            } catch (InterruptedException e) {
                return;
            }
            try (OutputStream out = ex.getResponseBody()) {
                out.write("hello".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/missing", ex -> {
            ex.sendResponseHeaders(404, 4);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("nope".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/gone", ex -> {
            ex.sendResponseHeaders(410, -1);
            ex.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpConnection http = sge.createHttpConnection(HANDLE);
            clearEngine();
            http.request(root + "/ok", "POST", new String[]{"X-Game", "union"}, "score=9".getBytes(StandardCharsets.UTF_8), true, 5000);
            await("no response headers", () -> http.getResponseHeaderFields() != null);
            String headers = String.join(",", http.getResponseHeaderFields()).replace('\n', '+');
            headersRead.countDown();
            assertTrue(headers, headers.contains("X-answer,a+b") || headers.contains("X-answer,b+a"));
            awaitEngine("IABA 7 8 1 200 bytes=null");
            assertEquals("POST union score=9", received.get());
            assertEquals("IABA 7 8 2 100 5 5 bytes=4096", engine().get(0));

            clearEngine();
            http.request(root + "/missing", "GET", new String[0], null, true, 5000);
            awaitEngine("IABA 7 8 1 404 bytes=null");
            assertEquals("IABA 7 8 2 100 4 4 bytes=4096", engine().get(0));

            clearEngine();
            http.request(root + "/gone", "GET", new String[0], null, true, 5000);
            await("no answer", () -> !engine().isEmpty());
            assertEquals(Arrays.asList("IABA 7 8 1 410 bytes=null"), engine());
        } finally {
            server.stop(0);
        }

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        clearEngine();
        sge.createHttpConnection(HANDLE).request("http://127.0.0.1:" + closedPort + "/", "GET", new String[0], null, true, 5000);
        awaitEngine("IASA 7 8 0 | java.net.ConnectException: Connection refused");
    }

    @Test
    public void moviePlaysToTheEndOrReportsABadSource() {
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(mediaPlayer));
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("https://example.com/op.mp4"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MovieView movie = sge.createMovieView(HANDLE);
        clearEngine();
        showMovie(movie, "https://example.com/op.mp4");
        assertTrue(player.get().isPlaying());
        movie.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(player.get()).getLeftVolume(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("IABA 7 8 1 bytes=null"), engine());
        movie.hide();
        idle();
        assertEquals(1, sge.getCurrentView().getChildCount());

        clearEngine();
        MovieView bad = sge.createMovieView(HANDLE);
        showMovie(bad, sge.getFilePath() + "/missing.mp4");
        assertEquals(Arrays.asList("IABA 7 8 0 bytes=null"), engine());
        // As on a device, stopping the idle player throws.
        shadowOf(player.get()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        bad.hide();
        idle();
        assertEquals(1, sge.getCurrentView().getChildCount());
    }

    /** MovieView.show blocks the engine until the surface exists, which the host reports here. */
    private void showMovie(MovieView movie, String path) {
        Thread engineThread = new Thread(() -> movie.show(path, false, 0.5f));
        engineThread.start();
        ViewGroup layout = sge.getCurrentView();
        await("no movie surface", () -> layout.getChildCount() == 2);
        SurfaceView surface = (SurfaceView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        SurfaceHolder.Callback callback = (SurfaceHolder.Callback) surface;
        callback.surfaceCreated(surface.getHolder());
        callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 320, 470);
        await("show still blocked", () -> !engineThread.isAlive());
        idle();
    }

    @Test
    public void soundEffectsLoadPlayAndUnload() throws ReflectiveOperationException {
        SEPlayer se = sge.createSEPlayer(4);
        String hit = sge.getFilePath() + "/se/hit", broken = sge.getFilePath() + "/se/broken";
        // A file that fails to decode and one missing from the assets still end the load.
        se.load(new String[]{hit, broken, "missing"});
        assertFalse(se.isLoaded());
        java.lang.reflect.Field field = SEPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(se);
        // The engine waits for the load while the host reports it.
        Thread engineThread = new Thread(se::waitLoaded);
        engineThread.start();
        AtomicBoolean told = new AtomicBoolean();
        await("sounds never loaded", () -> {
            if (!told.get()) {
                try {
                    shadowOf(pool).notifyPathLoaded(broken + ".ogg", false);
                } catch (IllegalArgumentException loadNotYetAsked) {
                    return false;
                }
                shadowOf(pool).notifyPathLoaded(hit + ".ogg", true);
                told.set(true);
            }
            return se.isLoaded();
        });
        await("waitLoaded still blocked", () -> !engineThread.isAlive());

        int stream = se.play(hit, false, 1, 1f);
        assertNotEquals(-1, stream);
        assertTrue(shadowOf(pool).wasPathPlayed(hit + ".ogg"));
        assertNotEquals(-1, se.play(0, true, 1, 0.5f));
        assertEquals(-1, se.play("unknown", false, 1, 1f));
        se.pause(stream);
        se.resume(stream);
        se.setVolume(stream, 0.5f);
        se.stop(stream);
        se.unload(hit);
        assertEquals(-1, se.play(hit, false, 1, 1f));
        se.unload(null);
    }

    @Test
    public void bgmPlayerIsBoundToThisSge() {
        assertSame(BGMPlayer.class, sge.createBGMPlayer().getClass());
    }
}
