/*
 * Exercises the app's WebView microphone path and its "ScenicAndroid" JavaScript bridge on an
 * activity built by Robolectric. A fake page permission request goes to the installed chrome
 * client, which grants at once when RECORD_AUDIO is already held, or otherwise asks the system and
 * waits for the activity's permission result carrying its own request code. The bridge tests cover
 * permission status as JSON, requesting the permission, opening the app's settings page and
 * picking a Wi-Fi address. MicWebChromeClient keeps static state (soLanXin, nhatKy) that carries
 * over between tests, so checks compare against values read just before the call.
 */
package pro.sheetmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Luồng micro của WebView và các hàm cầu ScenicAndroid, qua MainActivity do Robolectric khởi chạy. */
@RunWith(RobolectricTestRunner.class)
public class CauMicTest {

    /** Yêu cầu quyền của trang web, ghi lại cách nó được trả lời. */
    static final class YeuCau extends PermissionRequest {
        /**
         * Resources the page asks for, returned by getResources so the client can tell an
         * audio-only request from a mixed one.
         */
        final String[] taiNguyen;
        /**
         * Stays null until grant is called, so null means the request is still pending.
         */
        String[] daCap;
        boolean biTuChoi;
        YeuCau(String... taiNguyen) { this.taiNguyen = taiNguyen; }
        @Override public Uri getOrigin() { return Uri.parse("http://localhost"); }
        @Override public String[] getResources() { return taiNguyen; }
        @Override public void grant(String[] r) { daCap = r; }
        @Override public void deny() { biTuChoi = true; }
    }

    /**
     * Rebuilt by khoiChay before each test; only the static fields of MicWebChromeClient survive
     * from one test to the next.
     */
    MainActivity a;
    MicWebChromeClient mic;
    AndroidCau cau;

    @Before
    public void khoiChay() {
        // setup() runs create, start and resume, so the bridge, its WebView and the attached
        // client exist before the next lines read them.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = a.getBridge().getWebView();
        mic = (MicWebChromeClient) shadowOf(wv).getWebChromeClient();
        cau = (AndroidCau) shadowOf(wv).getJavascriptInterface("ScenicAndroid");
    }

    /**
     * Marks RECORD_AUDIO as granted in the shadow application, so the app's later permission
     * checks pass without any dialog.
     */
    private void capMicro() {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void yeuCauMicroChoHopThoaiRoiDuocCapHoacTuChoi() {
        // The counter is static and already includes requests from earlier tests, so only an
        // increase of exactly one is checked.
        int truoc = MicWebChromeClient.soLanXin;
        YeuCau r = new YeuCau(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        mic.onPermissionRequest(r);
        ShadowActivity.PermissionsRequest hoi = shadowOf(a).getLastRequestedPermission();
        assertEquals(MicWebChromeClient.REQUEST_RECORD_AUDIO, hoi.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, hoi.requestedPermissions[0]);
        assertEquals(truoc + 1, MicWebChromeClient.soLanXin);
        assertTrue(MicWebChromeClient.nhatKy.startsWith("hoi-he-thong"));
        assertNull(r.daCap);

        // Mã khác đi về Capacitor, yêu cầu vẫn chờ.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After a result with a different request code, the stored request must still be neither
        // granted nor denied.
        assertNull(r.daCap);
        assertFalse(r.biTuChoi);

        // A result with the client's own code and PERMISSION_GRANTED grants the stored request
        // with the audio resource.
        a.onRequestPermissionsResult(MicWebChromeClient.REQUEST_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, r.daCap[0]);
        assertTrue(MicWebChromeClient.nhatKy.startsWith("nguoi-dung-dong-y"));

        // A second request checks that the client stores a new pending request after answering the
        // first, and that PERMISSION_DENIED leads to deny.
        YeuCau r2 = new YeuCau(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        mic.onPermissionRequest(r2);
        a.onRequestPermissionsResult(MicWebChromeClient.REQUEST_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(r2.biTuChoi);
        assertTrue(MicWebChromeClient.nhatKy.startsWith("nguoi-dung-tu-choi"));
    }

    @Test
    public void coQuyenThiCapNgayConTaiNguyenKhacVeLopCha() {
        // With the permission already held, the request is granted right away and no system
        // request is made.
        capMicro();
        YeuCau r = new YeuCau(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        mic.onPermissionRequest(r);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, r.daCap[0]);
        assertTrue(MicWebChromeClient.nhatKy.startsWith("da-cap"));

        int truoc = MicWebChromeClient.soLanXin;
        // When audio and video are requested together, the log names both resources, and the
        // unchanged counter shows that no system request was made.
        mic.onPermissionRequest(new YeuCau(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("chuyen-lop-cha (AUDIO_CAPTURE+VIDEO_CAPTURE)", MicWebChromeClient.nhatKy);
        assertEquals(truoc, MicWebChromeClient.soLanXin);
    }

    @Test
    public void cauMicroTrangThaiVaXinQuyen() throws Exception {
        // A fresh Robolectric application holds no RECORD_AUDIO, so the bridge reports false.
        assertFalse(cau.coQuyenMicro());
        JSONObject tt = new JSONObject(cau.trangThaiMic());
        assertEquals("CHƯA cấp", tt.getString("recordAudio"));
        assertEquals("có", tt.getString("lopXuLyQuyenDaGan"));
        assertEquals("35", tt.getString("sdk"));
        // The status JSON copies the chrome client's latest log entry.
        assertEquals(MicWebChromeClient.nhatKy, tt.getString("dienBienCuoi"));

        // The bridge asks with the same request code as the chrome client.
        assertTrue(cau.xinQuyenMicro());
        assertEquals(MicWebChromeClient.REQUEST_RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestCode);

        // After the grant, both bridge methods report the new state, so they read the permission
        // at call time.
        capMicro();
        assertTrue(cau.coQuyenMicro());
        assertEquals("đã cấp", new JSONObject(cau.trangThaiMic()).getString("recordAudio"));
    }

    @Test
    public void moCaiDatCuaChinhUngDung() {
        cau.moCaiDat();
        // getNextStartedActivity returns the intent that moCaiDat launched.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:pro.sheetmusic.app", i.getDataString());
    }

    /**
     * Both addresses sit on one interface, and the 192.168 address is expected to win over the
     * 10.x one.
     */
    @Test
    public void layIpWifiUuTien192168() {
        // kiem-thu.sh đặt 10.77.0.2 và 192.168.77.2 trên cùng một giao diện.
        assertEquals("192.168.77.2", cau.layIpWifi());
    }
}
