/*
 * Starts MainActivity through Robolectric and checks what startup attaches to the Capacitor
 * bridge's WebView: the microphone chrome client and the ScenicAndroid interface, plus the static
 * attach flag, a hidden status bar, the version string reported by the bridge, and the private
 * field thanhToanPlay left null.
 */
package pro.sheetmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Khởi động ứng dụng: MainActivity qua Robolectric, có cầu Capacitor và các phần gắn vào WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void khoiDongGanCauVaMicClient() throws Exception {
        ActivityController<MainActivity> ctrl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctrl.get();
        assertNotNull(a.getBridge());
        WebView wv = a.getBridge().getWebView();
        assertNotNull(wv);
        assertTrue(shadowOf(wv).getWebChromeClient() instanceof MicWebChromeClient);
        assertTrue(shadowOf(wv).getJavascriptInterface("ScenicAndroid") instanceof AndroidCau);
        // daGan is static, so it reads true once any startup has attached the client.
        assertTrue(MicWebChromeClient.daGan);
        // Masking with the statusBars type gives zero when the status bar is not among the
        // requested visible types, which means it is hidden.
        assertEquals(0, a.getWindow().getInsetsController().getRequestedVisibleTypes() & android.view.WindowInsets.Type.statusBars());
        assertEquals("1.0.68 (69)", ((AndroidCau) shadowOf(wv).getJavascriptInterface("ScenicAndroid")).phienBan());
        // Reflection is needed because the field is private; null shows that startup did not fill
        // it.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("thanhToanPlay");
        f.setAccessible(true);
        assertNull(f.get(a));
        // Runs the rest of the lifecycle so that teardown is also executed and must not throw.
        ctrl.pause().stop().destroy();
    }
}
