/*
 * Android-side wrapper for a group classroom room, covering both the host and the guest. The host
 * calls mo() to start a PhongMayChu server and hold a high-performance Wi-Fi lock, then calls
 * quangBaLai to register a DNS-SD service of type KIEU_DICH_VU. The guest calls batTim to start
 * NSD discovery. Found services are queued and resolved one at a time, and each usable result is
 * stored as a JSON object string keyed by service name; ds() joins these into an array. Public
 * methods and NSD callbacks all lock on this instance, so they share timThay, choPhanGiai and
 * dangPhanGiai under one monitor.
 */
package pro.sheetmusic.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lớp VỎ NỀN TẢNG ANDROID cho tính năng Phòng học nhóm.
 * Chỉ lo tầng bản địa: giữ WifiLock (để mạng không "đi ngủ" trong lớp), và qua Android NSD
 * quảng bá/tìm tên phòng qua mDNS.
 * Phần máy chủ phòng nằm ở {@link PhongMayChu}, KHÔNG nằm ở đây.
 */
final class PhongAndroid {
    /**
     * Registration and discovery both use this exact type string, so guests only see hosts that
     * advertise the same type.
     */
    static final String KIEU_DICH_VU = "_smpro._tcp.";
    private static final String TAG = "PhongAndroid";

    private final Context ctx;
    private PhongMayChu phong;
    /**
     * Null means the lock is not held. The same null convention marks an absent registration or
     * discovery listener, and dong or tatTim reset these fields to null.
     */
    private WifiManager.WifiLock khoaWifi;
    private NsdManager.RegistrationListener ngheDangKy;
    private NsdManager.DiscoveryListener ngheTim;

    /**
     * The application context is stored rather than the given one, so this object does not keep a
     * caller's Activity alive.
     */
    PhongAndroid(Context ct) { this.ctx = ct.getApplicationContext(); }

    private NsdManager nsd() {
        return (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
    }

    // ---------------- PHẦN CHỦ PHÒNG ----------------

    /** Mở phòng mới (đóng phòng cũ trước). Có thể ném lỗi ra cho nơi gọi báo. */
    synchronized PhongMayChu mo() throws Exception {
        // Any earlier advertisement, server and Wi-Fi lock are released before a new server
        // starts. If PhongMayChu.mo then throws, every field is already null and dangMo() returns
        // false.
        dong();
        phong = PhongMayChu.mo(PhongMayChu.CONG_GOC, 120000);
        // Giữ Wi-Fi đừng đi ngủ. Lỗi nếu có thì chỉ ghi log và bỏ qua.
        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                khoaWifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "smpro-phong");
                // With reference counting off, one release() frees the lock no matter how many
                // times acquire() was called.
                khoaWifi.setReferenceCounted(false);
                khoaWifi.acquire();
            }
        } catch (Exception e) {
            Log.w(TAG, "Không giữ được Wi-Fi: " + e.getMessage());
        }
        return phong;
    }

    /** Dừng quảng bá + Wi-Fi + đóng phòng. An toàn gọi nhiều lần. */
    synchronized void dong() {
        // Unregister errors are swallowed, but the listener is still cleared so it is never reused
        // for a later unregister.
        if (ngheDangKy != null) {
            try { nsd().unregisterService(ngheDangKy); } catch (Exception ignore) {}
            ngheDangKy = null;
        }
        if (phong != null) { phong.dong(); phong = null; }
        if (khoaWifi != null) {
            try { if (khoaWifi.isHeld()) khoaWifi.release(); } catch (Exception ignore) {}
            khoaWifi = null;
        }
    }

    /** Lúc đang mở: dừng quảng bá cũ, quảng bá lại bằng tên MỚI, KHÔNG đóng phòng
     *  hay ngắt ai đang nối. */
    synchronized void quangBaLai(String ten, String maPhong) {
        if (phong == null) return; // chưa mở phòng thì không có gì để quảng bá lại
        if (ngheDangKy != null) {
            try { nsd().unregisterService(ngheDangKy); } catch (Exception ignore) {}
            ngheDangKy = null;
        }
        // The advertised port is read from the running server, so it always matches the socket
        // guests will connect to.
        quangBa(ten, maPhong, phong.cong());
    }

    synchronized boolean dangMo() { return phong != null; }

    private void quangBa(String ten, String maPhong, int cong) {
        try {
            NsdServiceInfo dv = new NsdServiceInfo();
            // Rút bớt theo BYTE UTF-8 cho vừa giới hạn tên dịch vụ.
            String nhan = PhongMayChu.lamSachTen(ten);
            while (nhan.getBytes("UTF-8").length > 60) nhan = nhan.substring(0, nhan.length() - 1);
            // By here the label is at most 60 UTF-8 bytes. For example, a 62-byte name ending in a
            // 3-byte character loses that one character and becomes 59 bytes.
            dv.setServiceName(nhan);
            dv.setServiceType(KIEU_DICH_VU);
            dv.setPort(cong);
            // The "ma" attribute is added only when non-empty; ghiPhong reads it back on the guest
            // side and keeps only its digits.
            if (maPhong != null && !maPhong.isEmpty()) dv.setAttribute("ma", maPhong);
            dv.setAttribute("v", "1");
            // The listener is kept in a field so that dong or quangBaLai can later unregister this
            // exact registration.
            ngheDangKy = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo i) {
                    Log.i(TAG, "Đã quảng bá phòng " + i.getServiceName());
                }
                @Override public void onRegistrationFailed(NsdServiceInfo i, int code) {
                    Log.w(TAG, "Quảng bá phòng lỗi " + code);
                }
                @Override public void onServiceUnregistered(NsdServiceInfo i) {}
                @Override public void onUnregistrationFailed(NsdServiceInfo i, int code) {}
            };
            nsd().registerService(dv, NsdManager.PROTOCOL_DNS_SD, ngheDangKy);
        } catch (Exception e) {
            Log.w(TAG, "Không quảng bá được phòng: " + e.getMessage());
            ngheDangKy = null;
        }
    }

    // ---------------- PHẦN KHÁCH, tìm tên phòng ở lớp ----------------

    private final Map<String, String> timThay = new LinkedHashMap<>(); // tên->{json}
    private final ArrayDeque<NsdServiceInfo> choPhanGiai = new ArrayDeque<>();
    private boolean dangPhanGiai;

    /** Bật tìm phòng trong mạng, kết quả tích dần rồi sẽ có. */
    synchronized void batTim() {
        // A second call while discovery is running does nothing and keeps the results gathered so
        // far.
        if (ngheTim != null) return;
        timThay.clear();
        ngheTim = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String k, int code) {
                // Clearing ngheTim lets a later batTim try again after a failed start.
                Log.w(TAG, "Không tìm được phòng: " + code); synchronized (PhongAndroid.this) { ngheTim = null; }
            }
            @Override public void onStopDiscoveryFailed(String k, int code) {}
            @Override public void onDiscoveryStarted(String k) {}
            @Override public void onDiscoveryStopped(String k) {}
            @Override public void onServiceFound(NsdServiceInfo dv) {
                // The service is queued, and phanGiaiTiep starts a resolve only when none is in
                // progress.
                synchronized (PhongAndroid.this) { choPhanGiai.add(dv); phanGiaiTiep(); }
            }
            @Override public void onServiceLost(NsdServiceInfo dv) {
                // Removal uses the service name, the same key ghiPhong writes under.
                synchronized (PhongAndroid.this) { timThay.remove(dv.getServiceName()); }
            }
        };
        try { nsd().discoverServices(KIEU_DICH_VU, NsdManager.PROTOCOL_DNS_SD, ngheTim); }
        catch (Exception e) { Log.w(TAG, "Không bật được tìm phòng: " + e.getMessage()); ngheTim = null; }
    }

    /**
     * The results in timThay are kept here, so ds() still returns the last list until the next
     * batTim clears it.
     */
    synchronized void tatTim() {
        if (ngheTim == null) return;
        try { nsd().stopServiceDiscovery(ngheTim); } catch (Exception ignore) {}
        ngheTim = null;
        choPhanGiai.clear();
        dangPhanGiai = false;
    }

    /** Trả danh sách phòng tìm được dạng MẢNG JSON, mỗi phần tử có
     *  "ten", "host", "port", "ma". */
    synchronized String ds() {
        StringBuilder sb = new StringBuilder("[");
        // A comma goes before each element after the first. Two rooms give "[{...},{...}]" and no
        // rooms gives "[]".
        for (String j : timThay.values()) { if (sb.length() > 1) sb.append(','); sb.append(j); }
        return sb.append(']').toString();
    }

    // Phân giải lần lượt TỪNG CÁI một, xong cái này mới tới cái kế,
    // nên giữ một hàng chờ cho các dịch vụ tìm thấy.
    private void phanGiaiTiep() {
        if (dangPhanGiai || choPhanGiai.isEmpty()) return;
        NsdServiceInfo dv = choPhanGiai.poll();
        // The flag stays set until a resolve callback clears it, which serialises resolves through
        // the queue.
        dangPhanGiai = true;
        try {
            nsd().resolveService(dv, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo i, int code) {
                    // A failed resolve drops that service and moves on to the next one in the
                    // queue.
                    synchronized (PhongAndroid.this) { dangPhanGiai = false; phanGiaiTiep(); }
                }
                @Override public void onServiceResolved(NsdServiceInfo i) {
                    synchronized (PhongAndroid.this) { dangPhanGiai = false; ghiPhong(i); phanGiaiTiep(); }
                }
            });
        } catch (Exception e) { dangPhanGiai = false; }
    }

    /**
     * Must run while holding the instance lock, as both callers in the resolve listener do.
     */
    private void ghiPhong(NsdServiceInfo dv) {
        // Chỉ nhận địa chỉ IPv4; địa chỉ IPv6 (chứa dấu hai chấm) bị bỏ qua.
        if (dv.getHost() == null) return;
        String host = dv.getHost().getHostAddress();
        if (host == null || host.contains(":")) return;
        // Phòng của chính máy này: trùng cổng VÀ địa chỉ là của máy này (máy khác có thể dùng cùng cổng).
        try { if (phong != null && dv.getPort() == phong.cong() && NetworkInterface.getByInetAddress(dv.getHost()) != null) return; }
        catch (SocketException ignore) {}
        // This stays empty when the attribute is missing or cannot be decoded.
        String ma = "";
        try {
            Map<String, byte[]> thuoc = dv.getAttributes();
            if (thuoc != null && thuoc.get("ma") != null)
                ma = new String(thuoc.get("ma"), "UTF-8");
        } catch (Exception ignore) {}
        // put replaces any entry with the same name, so a re-resolved room updates in place and
        // keeps its original position in the LinkedHashMap. A "ma" of "12-34" is stored as "1234".
        timThay.put(dv.getServiceName(),
            "{\"ten\":" + JsonGon.viet(dv.getServiceName())
            + ",\"host\":" + JsonGon.viet(host)
            + ",\"port\":" + dv.getPort()
            + ",\"ma\":" + JsonGon.viet(ma.replaceAll("[^0-9]", "")) + "}");
    }
}
