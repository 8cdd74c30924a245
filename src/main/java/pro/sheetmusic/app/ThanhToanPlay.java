/*
 * Payment hook stub: gan ignores its owner and view, and dong does nothing.
 */
package pro.sheetmusic.app;

import android.webkit.WebView;

/**
 * Bản rỗng: không có thanh toán, {@link #gan} luôn trả về null.
 */
public class ThanhToanPlay {
  /**
   * Callers get null here, so they must null-check before calling dong.
   */
  static ThanhToanPlay gan(MainActivity owner, WebView view) { return null; }
  void dong() {}
}
