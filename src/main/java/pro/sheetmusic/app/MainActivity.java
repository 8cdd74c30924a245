/*
 * Hosts the Capacitor web app with the status bar hidden and, at creation, attaches native helpers
 * to its WebView: the microphone-aware chrome client, the bridge JavaScript sees as
 * "ScenicAndroid", and the object from ThanhToanPlay.gan. Permission results go to the chrome
 * client before Capacitor. The room object is created on first use. On destruction, room search
 * stops, the room closes, any waiting microphone request is denied and the ThanhToanPlay object is
 * closed, all before the base class tears down.
 */
package pro.sheetmusic.app;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    private MicWebChromeClient micWebChromeClient;
    private PhongAndroid phongAndroid;
    private ThanhToanPlay thanhToanPlay;

    /**
     * Phòng tạo theo kiểu lười: lần gọi đầu tiên mới tạo.
     */
    synchronized PhongAndroid phong() {
        if (phongAndroid == null) {
            phongAndroid = new PhongAndroid(this);
        }
        return phongAndroid;
    }

    private void anThanhThongBao() {
        WindowInsetsControllerCompat bo = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Without a controller nothing is hidden and the activity carries on.
        if (bo == null) {
            Log.w(TAG, "Không lấy được bộ điều khiển thanh hệ thống");
            return;
        }
        bo.hide(WindowInsetsCompat.Type.statusBars());
        // A swipe from the edge shows the bars briefly, after which they hide again.
        bo.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so the status bar is hidden again when the activity returns
        // to the foreground.
        anThanhThongBao();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        anThanhThongBao();

        // Capacitor 3 chỉ dựng cầu ở onStart; dựng ngay tại đây để WebView có sẵn mà gắn.
        if (getBridge() == null) load();
        Bridge bridge = getBridge();
        // Without a WebView no helpers are attached, so micWebChromeClient and thanhToanPlay stay
        // null and later code treats them as absent.
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            micWebChromeClient = new MicWebChromeClient(bridge, this);
            // Kept in a field so permission results, direct requests and onDestroy can reach it.
            webView.setWebChromeClient(micWebChromeClient);
            try {
                // cho phép phát âm thanh mà không cần cử chỉ của người dùng
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            } catch (Exception e) {
                Log.w(TAG, "Không tắt được yêu cầu cử chỉ khi phát tiếng: " + e.getMessage());
            }
            webView.addJavascriptInterface(new AndroidCau(this), "ScenicAndroid");
            thanhToanPlay = ThanhToanPlay.gan(this, webView);
        } else {
            Log.w(TAG, "Chưa có WebView để gắn MicWebChromeClient");
        }
    }

    /**
     * Xin quyền micro thẳng tại tầng Android. Trả về false nếu chưa gắn MicWebChromeClient
     * hoặc không gửi được yêu cầu xin quyền.
     */
    public boolean xinQuyenMicroTrucTiep() {
        MicWebChromeClient client = micWebChromeClient;
        return client != null && client.xinQuyenTrucTiep();
    }

    /**
     * Chuyển kết quả xin quyền cho MicWebChromeClient trước; nếu nó không xử lý thì để lớp cha xử lý.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MicWebChromeClient client = micWebChromeClient;
        // Results carrying the client's own request code stop here; all others, or all of them
        // when no client exists, go to the base activity.
        if (client != null && client.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Tắt tìm phòng, đóng phòng, huỷ yêu cầu micro đang chờ và đóng thanh toán khi activity bị huỷ. */
    @Override
    public void onDestroy() {
        // Cleans up the room only if it was ever created, rather than calling phong() and creating
        // one just to close it.
        if (phongAndroid != null) {
            phongAndroid.tatTim();
            phongAndroid.dong();
        }
        if (micWebChromeClient != null) {
            micWebChromeClient.cancelPendingAudioRequest();
        }
        if (thanhToanPlay != null) {
            thanhToanPlay.dong();
        }
        // The base class runs last, so the cleanup above happens while the activity is still
        // intact.
        super.onDestroy();
    }
}
