/*
 * Hand-written helpers that read one level of a JSON object into a map from keys to raw value
 * text, decode a quoted JSON string, and encode a Java string as one. docDoiTuong walks the text
 * with a shared cursor. boQuaTrang skips whitespace and boQuaGiaTri jumps over each key and value.
 * Only the keys are decoded through chuoi; callers decode the values themselves.
 */
package pro.sheetmusic.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Đọc/viết JSON gọn, làm tay.
 */
final class JsonGon {

    private JsonGon() {}

    /**
     * Returns null for null input, text not starting with '{' after whitespace, an unquoted key, a
     * missing ':' or a separator other than ',' or '}'. Example: {"a": 1, "b": {"c":"x"}} maps a
     * to 1 and b to {"c":"x"}, and a string value keeps its quotes. A duplicate key keeps its last
     * value.
     */
    static Map<String, String> docDoiTuong(String json) {
        if (json == null) return null;
        // A one-element array lets boQuaGiaTri move the cursor for its caller.
        int pos[] = {boQuaTrang(json, 0)};
        if (pos[0] >= json.length() || json.charAt(pos[0]) != '{') return null;
        pos[0]++;

        Map<String, String> ketQua = new HashMap<>();
        try {
            pos[0] = boQuaTrang(json, pos[0]);
            // "{}" and "{ }" return an empty map.
            if (json.charAt(pos[0]) == '}') return ketQua;

            while (true) {
                int batDauKhoa = boQuaTrang(json, pos[0]);
                pos[0] = batDauKhoa;
                boQuaGiaTri(json, pos);
                String khoa = chuoi(json.substring(batDauKhoa, pos[0]));
                if (khoa == null) return null;

                pos[0] = boQuaTrang(json, pos[0]);
                if (json.charAt(pos[0]) != ':') return null;
                pos[0] = boQuaTrang(json, pos[0] + 1);

                int batDauGiaTri = pos[0];
                boQuaGiaTri(json, pos);
                // cắt giữ phần giá trị nguyên văn, không giải mã: một giá trị có thể là
                // số, chuỗi hay một đối tượng JSON khác, để tầng gọi tự biết mà đọc tiếp
                ketQua.put(khoa, json.substring(batDauGiaTri, pos[0]));

                pos[0] = boQuaTrang(json, pos[0]);
                char phanCach = json.charAt(pos[0]++);
                if (phanCach == '}') return ketQua;
                if (phanCach != ',') return null;
            }
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Giải mã một chuỗi JSON có ngoặc kép; trả về null nếu không phải chuỗi. */
    static String chuoi(String json) {
        if (json == null) return null;
        json = json.trim();
        // Surrounding whitespace is trimmed first, and a quote must sit at both ends.
        if (json.length() < 2 || json.charAt(0) != '"' || json.charAt(json.length() - 1) != '"') {
            return null;
        }
        StringBuilder giaiMa = new StringBuilder(json.length());
        for (int i = 1; i < json.length() - 1; i++) {
            char kyTu = json.charAt(i);
            if (kyTu != '\\') {
                giaiMa.append(kyTu);
                continue;
            }
            // Each escape consumes two characters; an unlisted escape such as \q yields the
            // character after the backslash.
            char kyTuSauDo = json.charAt(++i);
            switch (kyTuSauDo) {
                case '"': giaiMa.append('"'); break;
                case '\\': giaiMa.append('\\'); break;
                case '/': giaiMa.append('/'); break;
                case 'b': giaiMa.append('\b'); break;
                case 'f': giaiMa.append('\f'); break;
                case 'n': giaiMa.append('\n'); break;
                case 'r': giaiMa.append('\r'); break;
                case 't': giaiMa.append('\t'); break;
                case 'u':
                    giaiMa.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default:
                    giaiMa.append(kyTuSauDo);
            }
        }
        return giaiMa.toString();
    }

    /** Viết một chuỗi Java thành chuỗi JSON có ngoặc kép, thoát ký tự đặc biệt. */
    static String viet(String chuoi) {
        // chuoi must not be null, since length() is called on it.
        StringBuilder ket = new StringBuilder("\"");
        for (int i = 0; i < chuoi.length(); i++) {
            char kyTu = chuoi.charAt(i);
            // Example: a"b becomes "a\"b".
            if (kyTu == '"' || kyTu == '\\') {
                ket.append('\\').append(kyTu);
            } else if (kyTu < 0x20) {
                ket.append(String.format("\\u%04x", (int) kyTu));
            } else {
                ket.append(kyTu);
            }
        }
        return ket.append('"').toString();
    }

    // bỏ qua khoảng trắng, trả về vị trí ký tự đầu tiên không phải khoảng trắng
    private static int boQuaTrang(String json, int pos) {
        while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) pos++;
        return pos;
    }

    // đưa pos[0] tới ngay sau giá trị JSON bắt đầu tại pos[0]
    private static void boQuaGiaTri(String json, int[] pos) {
        char kyTu = json.charAt(pos[0]);
        if (kyTu == '"') {
            pos[0]++;
            while (json.charAt(pos[0]) != '"') pos[0] += json.charAt(pos[0]) == '\\' ? 2 : 1;
            pos[0]++;
        } else if (kyTu == '{' || kyTu == '[') {
            // doSau counts open brackets and the loop ends when it falls back to zero after the
            // matching close. Quoted strings inside are skipped by recursion, so brackets within
            // them are not counted.
            int doSau = 0;
            do {
                kyTu = json.charAt(pos[0]);
                if (kyTu == '"') {
                    boQuaGiaTri(json, pos);
                } else {
                    if (kyTu == '{' || kyTu == '[') doSau++;
                    else if (kyTu == '}' || kyTu == ']') doSau--;
                    pos[0]++;
                }
            } while (doSau > 0);
        } else {
            // số, true, false, null
            while (pos[0] < json.length() && ",}] \t\r\n".indexOf(json.charAt(pos[0])) < 0) pos[0]++;
        }
    }
}
