/*
 * Drives the room feature through the ScenicAndroid bridge of a Robolectric MainActivity. Opening
 * a room starts a server on a port from 8790 to 8799, advertises it over NSD and holds one Wi-Fi
 * lock; closing the room or destroying the activity must undo all three. Robolectric's NSD shadow
 * only records listeners, so the discovery tests call the discovery and resolve callbacks by hand.
 * Private fields of the room object are read by reflection to find its registration listener and
 * its server. One test brings the interface va down and back up with the ip command, which must
 * exit with 0.
 */
package pro.sheetmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

/** Mở, tìm và đóng phòng qua cầu ScenicAndroid của MainActivity; mạng NSD do kiểm thử đóng vai. */
@RunWith(RobolectricTestRunner.class)
public class PhongTest {

    /**
     * Rebuilt before each test; the controller is kept so a test can run pause, stop and destroy
     * itself.
     */
    ActivityController<MainActivity> ctrl;
    MainActivity a;
    AndroidCau cau;
    /**
     * Shadow of the system NsdManager, used to read registered services and the listeners that
     * tests call.
     */
    ShadowNsdManager nsd;
    WifiManager wifi;

    @Before
    public void khoiChay() {
        ctrl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctrl.get();
        cau = (AndroidCau) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("ScenicAndroid");
        nsd = shadowOf((NsdManager) a.getApplicationContext().getSystemService(Context.NSD_SERVICE));
        wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private Object truong(Object o, String ten) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(ten);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The shadow may return null or an empty list when nothing is registered, and both count as
     * none.
     */
    private static boolean rong(List<?> ds) { return ds == null || ds.isEmpty(); }

    /**
     * Looks up the advertised service through the room's registration listener; the shadow returns
     * null when nothing is registered under it.
     */
    private NsdServiceInfo dangQuangBa() throws Exception {
        return nsd.getRegisteredServiceInfo((NsdManager.RegistrationListener) truong(a.phong(), "ngheDangKy"));
    }

    @Test
    public void moPhongQuangBaRoiDongPhong() throws Exception {
        JSONObject p = new JSONObject(cau.moPhong("Lớp <b>nhạc</b>"));
        assertEquals("192.168.77.2", p.getString("ip"));
        int cong = p.getInt("port");
        // The server takes a port from the fixed range 8790 to 8799.
        assertTrue(cong >= 8790 && cong < 8800);
        assertEquals(32, p.getString("token").length());
        assertEquals(48, p.getString("leaderToken").length());
        // An open room holds exactly one active Wi-Fi lock.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // Connecting on loopback throws unless the server is accepting.
        new Socket("127.0.0.1", cong).close();

        NsdServiceInfo dv = dangQuangBa();
        // The name is advertised with its angle brackets removed and the rest kept, so "Lớp
        // <b>nhạc</b>" becomes "Lớp bnhạc/b".
        assertEquals("Lớp bnhạc/b", dv.getServiceName());
        assertTrue(dv.getServiceType().startsWith("_smpro._tcp"));
        assertEquals(cong, dv.getPort());
        // The "ma" attribute is "002" followed by the port's offset from 8790, so port 8793 gives
        // "0023".
        assertEquals(String.format("002%d", cong - 8790), new String(dv.getAttributes().get("ma"), "UTF-8"));
        assertEquals("1", new String(dv.getAttributes().get("v"), "UTF-8"));

        // Mở lần hai thay phòng cũ.
        int cong2 = new JSONObject(cau.moPhong("Phòng 2")).getInt("port");
        // A second open replaces the first room: the new name is advertised and the lock count
        // stays at one.
        assertEquals("Phòng 2", dangQuangBa().getServiceName());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Captured before dongPhong so that the same registration can be looked up after closing.
        NsdManager.RegistrationListener nghe = (NsdManager.RegistrationListener) truong(a.phong(), "ngheDangKy");
        cau.dongPhong();
        assertNull(nsd.getRegisteredServiceInfo(nghe));
        assertFalse(a.phong().dangMo());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // The second room's port must stop accepting connections.
        phaiDong(cong2);

        // Không còn địa chỉ LAN (tắt giao diện va của namespace mà kiem-thu.sh dựng): báo "loi", không mở gì.
        ipLink("down");
        try {
            assertEquals("", cau.layIpWifi());
            // With no LAN address, moPhong answers with a "loi" key and opens neither a server nor
            // a lock.
            assertTrue(new JSONObject(cau.moPhong("Lớp")).has("loi"));
            assertFalse(a.phong().dangMo());
            assertEquals(0, shadowOf(wifi).getActiveLockCount());
        } finally {
            // Brings the interface back up even when an assertion fails, since later tests need
            // the address.
            ipLink("up");
        }
    }

    /** Luồng accept còn chờ thì nhân chỉ thả cổng khi luồng ấy thức dậy, nên cho cổng chút thời gian để đóng. */
    private static void phaiDong(int cong) throws Exception {
        // Polls up to 100 times, 20 ms apart (about two seconds), and returns at the first refused
        // connection.
        for (int i = 0; i < 100; i++) {
            try { new Socket("127.0.0.1", cong).close(); } catch (java.io.IOException daDong) { return; }
            Thread.sleep(20);
        }
        throw new AssertionError("phòng vẫn mở");
    }

    private static void ipLink(String trangThai) throws Exception {
        assertEquals(0, new ProcessBuilder("ip", "link", "set", "va", trangThai).inheritIO().start().waitFor());
    }

    /**
     * Builds a service the way discovery would report it; the "ma" attribute is set only when one
     * is given.
     */
    private NsdServiceInfo dichVu(String ten, String host, int cong, String ma) throws Exception {
        NsdServiceInfo dv = new NsdServiceInfo();
        dv.setServiceName(ten);
        dv.setServiceType(PhongAndroid.KIEU_DICH_VU);
        dv.setHost(InetAddress.getByName(host));
        dv.setPort(cong);
        if (ma != null) dv.setAttribute("ma", ma);
        return dv;
    }

    @Test
    public void timPhongPhanGiaiLanLuot() throws Exception {
        cau.moPhong("Của tôi");
        // Reads the device's own room port, so that service ba can point at this device.
        int congMinh = ((PhongMayChu) truong(a.phong(), "phong")).cong();
        cau.batTimPhong();
        List<NsdManager.DiscoveryListener> ds = nsd.getDiscoveryListeners(PhongAndroid.KIEU_DICH_VU);
        assertEquals(1, ds.size());
        NsdManager.DiscoveryListener tim = ds.get(0);

        // Only mot should end up listed: hai has an IPv6 link-local host, ba is this device's own
        // room and bon fails to resolve.
        NsdServiceInfo mot = dichVu("Một", "192.168.77.9", 8795, "009-5"),
                hai = dichVu("Hai", "fe80::1", 8791, null),
                ba = dichVu("Ba", "192.168.77.2", congMinh, null),
                bon = dichVu("Bốn", "192.168.77.4", 8792, null);
        tim.onServiceFound(mot);
        tim.onServiceFound(hai);
        // Chỉ phân giải một dịch vụ một lúc.
        assertEquals(1, nsd.getResolveListeners(mot).size());
        assertTrue(rong(nsd.getResolveListeners(hai)));
        // Only after mot resolves does hai get a resolve listener, which the next line reads at
        // index 0.
        nsd.getResolveListeners(mot).get(0).onServiceResolved(mot);
        nsd.getResolveListeners(hai).get(0).onServiceResolved(hai);
        tim.onServiceFound(ba);
        nsd.getResolveListeners(ba).get(0).onServiceResolved(ba);
        tim.onServiceFound(bon);
        nsd.getResolveListeners(bon).get(0).onResolveFailed(bon, NsdManager.FAILURE_INTERNAL_ERROR);

        JSONArray phong = new JSONArray(cau.dsPhong());
        assertEquals(1, phong.length());
        JSONObject p = phong.getJSONObject(0);
        assertEquals("Một", p.getString("ten"));
        assertEquals("192.168.77.9", p.getString("host"));
        assertEquals(8795, p.getInt("port"));
        // The advertised "009-5" is listed with its dash removed, as "0095".
        assertEquals("0095", p.getString("ma"));

        // Losing a found service removes it from the list.
        tim.onServiceLost(mot);
        assertEquals("[]", cau.dsPhong());
        tim.onServiceFound(mot);
        // Index 1 because the shadow still holds the earlier resolve listener for mot; the new one
        // comes second.
        nsd.getResolveListeners(mot).get(1).onServiceResolved(mot);
        // Stopping discovery unregisters the listener but keeps rooms already resolved in the
        // list.
        cau.tatTimPhong();
        assertTrue(rong(nsd.getDiscoveryListeners(PhongAndroid.KIEU_DICH_VU)));
        assertEquals(1, new JSONArray(cau.dsPhong()).length());
    }

    @Test
    public void huyActivityDonPhongVaTuChoiMicro() throws Exception {
        // Opens a room, starts discovery and leaves a mic request pending, so destroy has all
        // three to clean up.
        int cong = new JSONObject(cau.moPhong("Lớp")).getInt("port");
        cau.batTimPhong();
        CauMicTest.YeuCau r = new CauMicTest.YeuCau(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        ((MicWebChromeClient) shadowOf(a.getBridge().getWebView()).getWebChromeClient()).onPermissionRequest(r);
        PhongAndroid phong = a.phong();

        // Destroy must deny the pending mic request, close the room, stop discovery, release the
        // lock and free the port.
        ctrl.pause().stop().destroy();
        assertTrue(r.biTuChoi);
        assertFalse(phong.dangMo());
        assertTrue(rong(nsd.getDiscoveryListeners(PhongAndroid.KIEU_DICH_VU)));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        phaiDong(cong);
    }
}
