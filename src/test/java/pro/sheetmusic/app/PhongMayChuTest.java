package pro.sheetmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** Máy chủ phòng qua socket thật trên 127.0.0.1, và như một chương trình. */
public class PhongMayChuTest {

    /** Máy khách WebSocket tối giản: gửi khung text có mặt nạ, đọc khung text hoặc khung đóng. */
    static final class May implements AutoCloseable {
        final Socket s;
        final DataInputStream vao;
        final OutputStream ra;

        May(int cong, String truyVan) throws IOException {
            s = new Socket("127.0.0.1", cong);
            s.setSoTimeout(5000);
            vao = new DataInputStream(s.getInputStream());
            ra = s.getOutputStream();
            ra.write(("GET /?" + truyVan + " HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder dau = new StringBuilder();
            while (!dau.toString().endsWith("\r\n\r\n")) dau.append((char) vao.read());
            assertTrue(dau.toString(), dau.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
        }

        void gui(String tin) throws IOException {
            byte[] d = tin.getBytes(StandardCharsets.UTF_8), mk = {1, 2, 3, 4};
            ra.write(d.length < 65536 ? new byte[]{(byte) 0x81, (byte) (0x80 | 126), (byte) (d.length >> 8), (byte) d.length}
                    : java.nio.ByteBuffer.allocate(10).put((byte) 0x81).put((byte) (0x80 | 127)).putLong(d.length).array());
            ra.write(mk);
            for (int i = 0; i < d.length; i++) d[i] ^= mk[i & 3];
            ra.write(d);
            ra.flush();
        }

        /** Tin text kế tiếp, hoặc "dong:MÃ" với khung đóng. */
        String doc() throws IOException {
            int op = vao.read() & 0x0f, n = vao.read() & 0x7f;
            if (n == 126) n = vao.readUnsignedShort();
            else if (n == 127) n = (int) vao.readLong();
            byte[] d = new byte[n];
            vao.readFully(d);
            if (op == 8) return "dong:" + (((d[0] & 255) << 8) | (d[1] & 255));
            return new String(d, StandardCharsets.UTF_8);
        }

        /** Bỏ qua các tin "room"/"thanh-vien" cho tới tin đầu tiên có kiểu khác. */
        String docBo() throws IOException {
            while (true) {
                String t = doc();
                if (!t.contains("\"room\"") && !t.contains("\"thanh-vien\"")) return t;
            }
        }

        /** Đọc danh sách thành viên tới khi có người chờ duyệt; trả về id của người đó. */
        int idChoDuyet() throws IOException {
            String ds;
            do { ds = doc(); } while (!ds.contains("\"cho\":true"));
            return Integer.parseInt(ds.replaceAll(".*\"id\":(\\d+),\"ten\":\"[^\"]*\",\"cho\":true.*", "$1"));
        }

        @Override public void close() throws IOException { s.close(); }
    }

    PhongMayChu p;

    @After
    public void dong() { if (p != null) p.dong(); }

    private String tv(String ten) throws IOException { return "ten=" + URLEncoder.encode(ten, "UTF-8"); }

    @Test
    public void leaderThanhVienDuyetVaChuyenTiep() throws Exception {
        p = PhongMayChu.mo(0, 60_000);
        try (May leader = new May(p.cong(), "role=leader&token=" + p.token() + "&leaderToken=" + p.leaderToken() + "&" + tv("Thầy"));
             May hs = new May(p.cong(), "token=" + p.token() + "&" + tv("Em <An>\u0001"))) {
            assertEquals("{\"type\":\"vao-duoc\"}", hs.doc());
            assertTrue(leader.doc().startsWith("{\"type\":\"room\""));
            String ds;
            do { ds = leader.doc(); } while (!ds.contains("\"ten\":\"Em An\""));
            assertTrue(ds, ds.contains("\"ten\":\"Em An\",\"cho\":false"));

            String bai = "{\"type\":\"score\",\"data\":\"data:application/zip;base64,UEs=\"}";
            leader.gui("{\"type\":\"score\",\"data\":\"khong-phai-zip\"}");
            leader.gui(bai);
            leader.gui("{\"type\":\"nhip\",\"bpm\":0}");
            leader.gui("{\"type\":\"nhip\",\"bpm\":96}");
            leader.gui("{\"type\":\"control\",\"view\":{\"trang\":2}}");
            assertEquals(bai, hs.docBo());
            assertEquals("{\"type\":\"nhip\",\"bpm\":96}", hs.docBo());
            assertEquals("{\"type\":\"control\",\"view\":{\"trang\":2}}", hs.docBo());
            // Thành viên không được phát tin cho phòng.
            hs.gui("{\"type\":\"nhip\",\"bpm\":50}");

            hs.gui("{\"type\":\"gio\",\"t0\":12.5}");
            assertTrue(hs.docBo().startsWith("{\"type\":\"gio\",\"t0\":12.5,\"ts\":"));

            // Khách xin vào (ma=1, không có token): chờ duyệt, được duyệt thì nhận bản đã lưu.
            try (May khach = new May(p.cong(), "ma=1&" + tv("Khách"))) {
                assertEquals("{\"type\":\"cho-duyet\"}", khach.doc());
                leader.gui("{\"type\":\"duyet\",\"id\":" + leader.idChoDuyet() + ",\"dongY\":true}");
                assertEquals("{\"type\":\"vao-duoc\"}", khach.doc());
                assertEquals(bai, khach.docBo());
                assertEquals("{\"type\":\"control\",\"view\":{\"trang\":2}}", khach.docBo());
                assertEquals("{\"type\":\"nhip\",\"bpm\":96}", khach.docBo());

                leader.close();
                assertEquals("dong:1000", khach.docBo());
                assertEquals("dong:1000", hs.docBo());
            }
        }
    }

    @Test
    public void thanhVienMangChamKhongGiuPhong() throws Exception {
        p = PhongMayChu.mo(0, 60_000);
        try (May leader = new May(p.cong(), "role=leader&token=" + p.token() + "&leaderToken=" + p.leaderToken())) {
            StringBuilder z = new StringBuilder("{\"type\":\"score\",\"data\":\"data:application/zip;base64,");
            while (z.length() < 16_000_000) z.append("UEsDBBQAAAAIAA==");
            leader.gui(z.append("\"}").toString());
            leader.gui("{\"type\":\"gio\",\"t0\":1}");
            assertTrue(leader.docBo().startsWith("{\"type\":\"gio\",\"t0\":1,"));
            // Thành viên vào mà không đọc (mạng chậm): bản nhạc đã lưu gửi cho nó không được giữ phòng.
            try (May cham = new May(p.cong(), "token=" + p.token() + "&" + tv("Chậm"))) {
                String ds;
                do { ds = leader.doc(); } while (!ds.contains("\"ten\":\"Chậm\",\"cho\":false"));
                leader.gui("{\"type\":\"gio\",\"t0\":2}");
                assertTrue(leader.docBo().startsWith("{\"type\":\"gio\",\"t0\":2,"));
            }
        }
    }

    @Test
    public void tuChoiSaiTokenVaHetGio() throws Exception {
        p = PhongMayChu.mo(0, 60_000);
        try (May sai = new May(p.cong(), "token=sai")) { assertEquals("dong:1008", sai.doc()); }
        try (May saiLeader = new May(p.cong(), "role=leader&token=" + p.token() + "&leaderToken=sai")) {
            assertEquals("dong:1008", saiLeader.doc());
        }
        try (May leader = new May(p.cong(), "role=leader&token=" + p.token() + "&leaderToken=" + p.leaderToken());
             May leader2 = new May(p.cong(), "role=leader&token=" + p.token() + "&leaderToken=" + p.leaderToken())) {
            assertEquals("dong:1008", leader2.doc());
            try (May khach = new May(p.cong(), "ma=1")) {
                assertEquals("{\"type\":\"cho-duyet\"}", khach.doc());
                leader.gui("{\"type\":\"duyet\",\"id\":" + leader.idChoDuyet() + ",\"dongY\":false}");
                assertEquals("{\"type\":\"tu-choi\"}", khach.doc());
                assertEquals("dong:4003", khach.doc());
            }
        }
        PhongMayChu ngan = PhongMayChu.mo(0, 200);
        try (May leader = new May(ngan.cong(), "role=leader&token=" + ngan.token() + "&leaderToken=" + ngan.leaderToken());
             May khach = new May(ngan.cong(), "ma=1")) {
            assertEquals("{\"type\":\"cho-duyet\"}", khach.doc());
            assertEquals("{\"type\":\"tu-choi\",\"lyDo\":\"het-gio\"}", khach.doc());
            assertEquals("dong:4008", khach.doc());
        } finally {
            ngan.dong();
        }
    }

    @Test
    public void chuongTrinhInThongTinRoiDungKhiDongDauVao() throws Exception {
        Process pr = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("user.dir") + "/target/classes", "pro.sheetmusic.app.PhongMayChu", "0", "5000")
                .redirectErrorStream(true).start();
        String dong = new BufferedReader(new InputStreamReader(pr.getInputStream(), StandardCharsets.UTF_8)).readLine();
        java.util.Map<String, String> m = JsonGon.docDoiTuong(dong);
        int cong = Integer.parseInt(m.get("port"));
        try (May leader = new May(cong, "role=leader&token=" + JsonGon.chuoi(m.get("token"))
                + "&leaderToken=" + JsonGon.chuoi(m.get("leaderToken")))) {
            assertTrue(leader.doc().startsWith("{\"type\":\"room\""));
            pr.getOutputStream().close();
            assertTrue(pr.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
            assertEquals(0, pr.exitValue());
        }
    }
}
