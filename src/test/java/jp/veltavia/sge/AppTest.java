package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;

import java.io.File;

public class AppTest extends EngineTest {
    @Test
    public void startShowsTheGlViewAndStartsTheEngine() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout layout = (FrameLayout) content.getChildAt(0);
        assertSame(sge.getView(), layout.getChildAt(0));
        assertTrue(engine().get(0), engine().get(0).matches("onCreate .*/libapp\\.so -> -?\\d+"));
        assertEquals("onStart", engine().get(1));
        assertEquals("IABA " + self() + " 2 bytes=null", engine().get(2));
        assertTrue(new File(sge.getSaveDataPath()).isDirectory());
        assertTrue(new File(sge.getGameDataPath()).isDirectory());
        assertEquals("jp.co.rensarix.yggdra.union", activity.getPackageName());
        assertEquals("1.5.1", sge.getVersion());
    }
}
