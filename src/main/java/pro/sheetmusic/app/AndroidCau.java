/*
 * Lets JavaScript in the WebView check and request microphone permission, read diagnostics and the
 * version, open the app's system settings, find the device's LAN IPv4 address, and open, close and
 * search for rooms. Each method works through the MainActivity given to the constructor. It either
 * reads Android state itself or hands off to that activity's microphone client or to the room
 * object from phong(). Results go back as booleans or strings, with structured data sent as JSON
 * text. Failures are logged and returned as false, an empty string or a JSON object with a "loi"
 * field, so no exception reaches the page.
 */
package pro.sheetmusic.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Cầu nối JavaScript, gắn vào WebView dưới tên "ScenicAndroid".
 */
public class AndroidCau {

    private static final String TAG = "AndroidCau";

    /**
     * Every bridge call reaches the app through this activity; the bridge keeps no other state.
     */
    private final MainActivity activity;

    AndroidCau(MainActivity activity) {
        this.activity = activity;
    }

    /** Ứng dụng đã có quyền RECORD_AUDIO ở tầng Android chưa. */
    @JavascriptInterface
    public boolean coQuyenMicro() {
        // Any exception from the permission check is logged and reported as no permission, so the
        // page always gets a plain boolean.
        try {
            return ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.w(TAG, "Không kiểm tra được quyền micro: " + e.getMessage());
            return false;
        }
    }

    /**
     * Trạng thái quyền micro của ứng dụng ở tầng Android cùng diễn biến của MicWebChromeClient,
     * trả về dạng chuỗi JSON.
     */
    @JavascriptInterface
    public String trangThaiMic() {
        JSONObject json = new JSONObject();
        try {
            boolean coRecordAudio = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coModifyAudio = ActivityCompat.checkSelfPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                    == PackageManager.PERMISSION_GRANTED;
            json.put("recordAudio", coRecordAudio ? "đã cấp" : "CHƯA cấp");
            json.put("modifyAudioSettings", coModifyAudio ? "đã cấp" : "CHƯA cấp");
            // true nếu hệ thống còn cho hỏi lại quyền RECORD_AUDIO
            json.put("hoiLaiDuoc",
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
                    ? "có" : "không");
            json.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
            // These three fields are the static diagnostics kept by MicWebChromeClient; daGan
            // stays false until a client instance has been constructed.
            json.put("lopXuLyQuyenDaGan", MicWebChromeClient.daGan ? "có" : "KHÔNG (bản APK cũ?)");
            json.put("soLanWebViewXinQuyen", String.valueOf(MicWebChromeClient.soLanXin));
            json.put("dienBienCuoi", MicWebChromeClient.nhatKy);
        } catch (Exception e) {
            Log.w(TAG, "Không đọc được trạng thái quyền micro: " + e.getMessage());
            // If building the JSON fails partway, fields already added stay in the output and
            // "loi" carries the message; the inner catch keeps a failure there from escaping.
            try { json.put("loi", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        }
        return json.toString();
    }

    /** Xin quyền micro trực tiếp ở tầng Android qua MicWebChromeClient. */
    @JavascriptInterface
    public boolean xinQuyenMicro() {
        // Returns false when the activity has no microphone client attached. Otherwise it returns
        // the client's answer, which is also true when a system dialog was only requested and the
        // user has not yet answered.
        return activity.xinQuyenMicroTrucTiep();
    }

    /** Tên phiên bản kèm mã phiên bản trong ngoặc; chuỗi rỗng nếu không đọc được. */
    @JavascriptInterface
    public String phienBan() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Example: version name 1.0.68 with code 69 gives "1.0.68 (69)".
            return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception e) {
            Log.w(TAG, "Không đọc được phiên bản ứng dụng: " + e.getMessage());
            return "";
        }
    }

    /** Mở trang cài đặt chi tiết của chính ứng dụng này. */
    @JavascriptInterface
    public void moCaiDat() {
        // JavaScript interface methods run on a WebView background thread, so the settings screen
        // is started on the UI thread and this method returns before that happens.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI with this app's own package name selects its details page
                // rather than a general settings list.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "Không mở được cài đặt ứng dụng: " + e.getMessage());
            }
        });
    }

    /**
     * Địa chỉ IPv4 nội bộ của máy trên các giao diện mạng đang bật (ưu tiên 192.168.x, rồi 10.x,
     * rồi dải nội bộ khác). Trả về chuỗi rỗng nếu không tìm thấy.
     */
    @JavascriptInterface
    public String layIpWifi() {
        String tot = "";
        int bac = 9; // nhỏ hơn = ưu tiên hơn. 0: 192.168, 1: 10.x, 2: IP LAN khác
        try {
            for (NetworkInterface giaoDien : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, so a loopback address is never
                // returned.
                if (!giaoDien.isUp() || giaoDien.isLoopback()) continue;
                for (InetAddress diaChi : Collections.list(giaoDien.getInetAddresses())) {
                    // Only private-range IPv4 addresses qualify; IPv6 and public addresses are
                    // ignored.
                    if (!(diaChi instanceof Inet4Address) || !diaChi.isSiteLocalAddress()) continue;
                    String chuoi = diaChi.getHostAddress();
                    int thu;
                    if (chuoi.startsWith("192.168.")) {
                        thu = 0;
                    } else if (chuoi.startsWith("10.")) {
                        thu = 1;
                    } else {
                        thu = 2;
                    }
                    if (thu < bac) {
                        bac = thu;
                        tot = chuoi;
                    }
                }
            }
        } catch (Exception e) {
            // On an exception, the best address found before it is returned, which may still be
            // empty.
            Log.w(TAG, "Không đọc được IP Wi-Fi: " + e.getMessage());
        }
        return tot;
    }

    /**
     * Mở phòng, quảng bá lại với tên phòng và mã phòng, rồi trả về JSON gồm ip, port, token và
     * leaderToken. Khi lỗi trả về JSON có trường "loi".
     */
    @JavascriptInterface
    public String moPhong(String tenPhong) {
        try {
            String ip = layIpWifi();
            // An empty result means no usable LAN address, so no room is opened.
            if (ip.isEmpty()) {
                return "{\"loi\":\"Máy chưa vào Wi-Fi nào — hãy bật Wi-Fi rồi thử lại.\"}";
            }
            PhongMayChu phong = activity.phong().mo();
            // Offset of the room's port from 8790. A room code is built only for ports 8790 to
            // 8799; any other port leaves the code empty.
            int chenhLech = phong.cong() - PhongMayChu.CONG_GOC;
            String maPhong = "";
            if (chenhLech >= 0 && chenhLech < PhongMayChu.SO_KHE) {
                // mã phòng = số cuối của IP (3 chữ số) + độ lệch cổng so với 8790
                int soCuoi = Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
                maPhong = String.format(Locale.ROOT, "%03d%d", soCuoi, chenhLech);
            }
            // The room is advertised again under the page's name and this code, which may be
            // empty.
            activity.phong().quangBaLai(tenPhong, maPhong);
            StringBuilder json = new StringBuilder("{");
            // Strings pass through JsonGon.viet so quotes and control characters are escaped; the
            // port goes in as a bare number.
            json.append("\"ip\":").append(JsonGon.viet(ip));
            json.append(",\"port\":").append(phong.cong());
            json.append(",\"token\":").append(JsonGon.viet(phong.token()));
            json.append(",\"leaderToken\":").append(JsonGon.viet(phong.leaderToken()));
            json.append("}");
            return json.toString();
        } catch (Exception e) {
            Log.w(TAG, "Không mở được phòng: " + e.getMessage());
            // The exception message is escaped the same way, so a quote in it cannot break the
            // returned JSON.
            return "{\"loi\":" + JsonGon.viet("Không mở được phòng: " + e.getMessage()) + "}";
        }
    }

    /**
     * These last four calls pass straight to the lazily created room object, and whichever is
     * called first creates it.
     */
    @JavascriptInterface
    public void dongPhong() {
        activity.phong().dong();
    }

    @JavascriptInterface
    public void batTimPhong() {
        activity.phong().batTim();
    }

    @JavascriptInterface
    public void tatTimPhong() {
        activity.phong().tatTim();
    }

    @JavascriptInterface
    public String dsPhong() {
        return activity.phong().ds();
    }
}
