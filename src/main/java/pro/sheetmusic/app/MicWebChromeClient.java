/*
 * Takes over WebView permission requests that ask only for microphone capture, granting them only
 * when the app holds RECORD_AUDIO and showing the system dialog first when it does not. A request
 * waiting on that dialog sits in pendingAudioRequest. The activity must forward permission results
 * to onRequestPermissionsResult, which grants or denies that request, and
 * cancelPendingAudioRequest denies it on teardown. Each step is recorded by baoTrangWeb in static
 * fields that AndroidCau reads, and is reported to the page when it defines
 * window.__scenicMicNative. Requests for any other resource go to Capacitor's chrome client
 * unchanged.
 */
package pro.sheetmusic.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import org.json.JSONObject;

/**
 * WebChromeClient xử lý yêu cầu micro của WebView: chỉ cấp cho WebView khi ứng dụng đã có
 * RECORD_AUDIO, nếu chưa thì xin quyền ở tầng Android trước. Các yêu cầu khác chuyển cho lớp cha.
 */
public class MicWebChromeClient extends BridgeWebChromeClient {

    private static final String TAG = "MicWebChromeClient";

    /**
     * Request code sent with each RECORD_AUDIO request; onRequestPermissionsResult matches it to
     * pick out its own results.
     */
    static final int REQUEST_RECORD_AUDIO = 19785;

    private final Activity activity;
    private final WebView webView;
    /**
     * At most one WebView request waits at a time. It is read and replaced only inside
     * synchronized (this) blocks, and cleared when a result, a failure or teardown answers it.
     */
    private PermissionRequest pendingAudioRequest;

    /** true khi lớp này đã được tạo và gắn vào WebView. */
    static volatile boolean daGan = false;
    /** Diễn biến cuối cùng của việc xin quyền micro. */
    static volatile String nhatKy = "chưa nhận yêu cầu nào từ WebView";
    /** Số lần WebView xin quyền micro. */
    static volatile int soLanXin = 0;

    /** Ghi diễn biến vào nhatKy và báo cho trang web qua window.__scenicMicNative nếu có. */
    private void baoTrangWeb(String quyen, String chiTiet) {
        // Example: ("da-cap", "x") stores "da-cap (x)", while a null or empty detail stores the
        // step alone.
        nhatKy = quyen + (chiTiet != null && !chiTiet.isEmpty() ? " (" + chiTiet + ")" : "");
        if (webView == null) return;
        // The && guard makes the script do nothing when the page has no such function;
        // JSONObject.quote turns both arguments into escaped string literals.
        final String js = "window.__scenicMicNative&&window.__scenicMicNative("
                + JSONObject.quote(quyen == null ? "" : quyen) + ","
                + JSONObject.quote(chiTiet == null ? "" : chiTiet) + ")";
        try {
            // evaluateJavascript must run on the WebView's thread, and this method is also reached
            // from bridge threads, so the call is posted instead of run directly.
            webView.post(() -> {
                try {
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    Log.w(TAG, "Không báo được sự kiện micro cho trang web: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Không xếp được việc báo sự kiện micro: " + e.getMessage());
        }
    }

    public MicWebChromeClient(Bridge bridge, Activity activity) {
        super(bridge);
        this.activity = activity;
        // A null bridge leaves webView null, and baoTrangWeb then only updates nhatKy.
        this.webView = bridge == null ? null : bridge.getWebView();
        daGan = true;
    }

    static String tenTaiNguyen(String[] resources) {
        if (resources == null || resources.length == 0) return "(không có)";
        StringBuilder sb = new StringBuilder();
        for (String r : resources) {
            if (sb.length() > 0) sb.append('+');
            // Example: AUDIO_CAPTURE and VIDEO_CAPTURE resources give
            // "AUDIO_CAPTURE+VIDEO_CAPTURE".
            sb.append(String.valueOf(r).replace("android.webkit.resource.", ""));
        }
        return sb.toString();
    }

    /**
     * Xin quyền micro ngay tại tầng Android. Trả về true nếu đã có quyền, đang chờ một yêu cầu
     * hoặc đã gửi được yêu cầu xin quyền; false nếu không gửi được.
     */
    boolean xinQuyenTrucTiep() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            baoTrangWeb("da-co-quyen", "RECORD_AUDIO đã được cấp");
            return true;
        }
        synchronized (this) {
            // A waiting WebView request means a dialog is already in flight, so no second request
            // is sent and true is returned.
            if (pendingAudioRequest != null) {return true;} // đảm bảo không tạo hai hộp thoại cùng lúc
        }
        try {
            baoTrangWeb("hoi-he-thong", "ứng dụng chủ động xin RECORD_AUDIO");
            // The answer arrives later through onRequestPermissionsResult, which simply consumes
            // it when no WebView request is waiting.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Không xin được quyền RECORD_AUDIO: " + e.getMessage());
            baoTrangWeb("loi", "không gửi được yêu cầu xin quyền");
            return false;
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        // Empty requests and requests naming any other resource, alone or alongside the
        // microphone, fall through to the base class.
        if (!isAudioCaptureOnly(resources)) {
            // không chỉ xin micro: để lớp cha xử lý
            baoTrangWeb("chuyen-lop-cha", tenTaiNguyen(resources));
            super.onPermissionRequest(request);
            return;
        }
        soLanXin++;
        baoTrangWeb("webview-xin", tenTaiNguyen(resources));

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Grants exactly the resources asked for, without showing a dialog.
            request.grant(resources);
            baoTrangWeb("da-cap", "cấp thẳng cho WebView (đã có RECORD_AUDIO)");
            return;
        }

        synchronized (this) {
            if (pendingAudioRequest != null) {
                try {
                    // A newer request replaces an older waiting one, and the older one is denied
                    // so it still gets an answer.
                    pendingAudioRequest.deny();
                } catch (Exception e) {
                    Log.w(TAG, "Không từ chối được yêu cầu micro cũ: " + e.getMessage());
                }
            }
            pendingAudioRequest = request;
        }
        try {
            baoTrangWeb("hoi-he-thong", "chưa có RECORD_AUDIO, mở hộp thoại xin quyền");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
        } catch (Exception e) {
            Log.w(TAG, "Không xin được quyền RECORD_AUDIO: " + e.getMessage());
            synchronized (this) {
                // The stored request is cleared before it is denied, so a later result cannot
                // answer it a second time.
                pendingAudioRequest = null;
            }
            baoTrangWeb("loi", "không mở được hộp thoại xin quyền micro");
            request.deny();
        }
    }

    /**
     * Nhận kết quả xin RECORD_AUDIO rồi cấp hoặc từ chối yêu cầu micro đang chờ của WebView.
     * Trả về false nếu mã yêu cầu không phải của lớp này.
     */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_RECORD_AUDIO) return false;

        PermissionRequest request;
        synchronized (this) {
            // Taking and clearing the field under the lock means the request is answered at most
            // once, even if cancelPendingAudioRequest runs at the same time.
            request = pendingAudioRequest;
            pendingAudioRequest = null;
        }
        if (request == null) return true; // xin quyền trực tiếp, không có yêu cầu WebView nào đang chờ

        boolean daCap = false;
        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; i++) {
                // The request is granted only if some entry naming RECORD_AUDIO is granted. Empty
                // results, as when the dialog is dismissed, lead to a deny, and entries beyond the
                // permissions array count as unnamed.
                String quyen = (permissions != null && i < permissions.length) ? permissions[i] : null;
                if (Manifest.permission.RECORD_AUDIO.equals(quyen)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    daCap = true;
                }
            }
        }

        try {
            if (daCap) {
                request.grant(request.getResources());
                baoTrangWeb("nguoi-dung-dong-y", "RECORD_AUDIO được cấp");
            } else {
                request.deny();
                baoTrangWeb("nguoi-dung-tu-choi", "RECORD_AUDIO bị từ chối");
            }
        } catch (Exception e) {
            Log.w(TAG, "Không trả lời được yêu cầu micro: " + e.getMessage());
        }
        // Returns true for this request code even when nothing was waiting or the reply failed, so
        // MainActivity does not pass the result on to the base class.
        return true;
    }

    /** Từ chối yêu cầu micro đang chờ, nếu có (gọi khi activity bị huỷ). */
    void cancelPendingAudioRequest() {
        PermissionRequest request;
        synchronized (this) {
            request = pendingAudioRequest;
            pendingAudioRequest = null;
        }
        if (request != null) {
            try {
                request.deny();
                baoTrangWeb("huy", "activity bị huỷ khi đang chờ quyền micro");
            } catch (Exception e) {
                Log.w(TAG, "Không từ chối được yêu cầu micro khi huỷ: " + e.getMessage());
            }
        }
    }

    /** true nếu danh sách tài nguyên không rỗng và chỉ gồm AUDIO_CAPTURE. */
    private static boolean isAudioCaptureOnly(String[] resources) {
        // Example: only AUDIO_CAPTURE gives true; AUDIO_CAPTURE with VIDEO_CAPTURE gives false;
        // null or empty gives false.
        if (resources == null || resources.length == 0) return false;
        boolean coAudioCapture = false;
        for (String resource : resources) {
            if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return false;
            coAudioCapture = true;
        }
        return coAudioCapture;
    }
}
