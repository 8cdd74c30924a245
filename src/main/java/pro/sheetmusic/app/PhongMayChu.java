package pro.sheetmusic.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Máy chủ WebSocket tối thiểu cho phòng đồng bộ: nhận kết nối, duyệt thành viên
 * và chuyển tiếp tin của leader tới các máy đã vào phòng.
 */
public final class PhongMayChu {
  public static final int CONG_GOC = 8790, SO_KHE = 10;
  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
  static final int TOI_DA = 36_700_160;

  public static PhongMayChu mo(int cong, long choDuyetMs) throws IOException {
    IOException loi = null;
    for (int i = 0; i <= SO_KHE; i++) {
      int c = i == SO_KHE ? 0 : cong + i; ServerSocket ss = new ServerSocket();
      try { ss.setReuseAddress(true); ss.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), c));
        PhongMayChu p = new PhongMayChu(ss, ngauNhien(16), ngauNhien(24), choDuyetMs > 0 ? choDuyetMs : 120_000);
        Thread t = new Thread(p::nhanKetNoi, "phong-may-chu"); t.setDaemon(true); t.start(); return p; }
      catch (IOException e) { loi = e; try { ss.close(); } catch (IOException ignored) {} }
    }
    throw loi == null ? new IOException("Không mở được máy chủ phòng") : loi;
  }

  private final ServerSocket mayChu; private final String token, leaderToken; private final long choDuyetMs;
  private final ScheduledExecutorService hen = Executors.newSingleThreadScheduledExecutor();
  private final Map<Socket, May> may = new LinkedHashMap<>();
  private May leader; private volatile boolean dangChay = true;
  private int soId; private String sheet, control, nhip;

  private PhongMayChu(ServerSocket mc, String token, String leaderToken, long choDuyetMs) {
    this.mayChu = mc; this.token = token; this.leaderToken = leaderToken; this.choDuyetMs = choDuyetMs;
  }
  public int cong() { return mayChu.getLocalPort(); }
  public String token() { return token; } public String leaderToken() { return leaderToken; }

  public void dong() {
    dangChay = false; List<May> ds; synchronized (this) { ds = new ArrayList<>(may.values()); may.clear(); leader = null; }
    for (May m : ds) m.dong(1000, "Room ended");
    try { mayChu.close(); } catch (IOException ignored) {} hen.shutdownNow();
  }

  private void nhanKetNoi() {
    while (dangChay) {
      try { Socket s = mayChu.accept(); Thread t = new Thread(() -> phucVu(s), "phong-may"); t.setDaemon(true); t.start(); }
      catch (IOException e) { if (!dangChay) return; }
    }
  }

  private void phucVu(Socket socket) {
    May mayNay = null; List<String> guiSau = null;
    try {
      socket.setTcpNoDelay(true); InputStream vao = socket.getInputStream(); OutputStream ra = socket.getOutputStream();
      String raw = docDauHttp(vao); if (raw==null) { socket.close(); return; }
      String[] dong = raw.split("\r\n"), phan = dong[0].split(" "); Map<String,String> hd = new HashMap<>();
      for (int i = 1; i < dong.length; i++) { int p = dong[i].indexOf(':'); if (p > 0) hd.put(dong[i].substring(0,p).trim().toLowerCase(Locale.ROOT), dong[i].substring(p+1).trim()); }
      String key = hd.get("sec-websocket-key");
      if (phan.length < 2 || key == null || !"websocket".equalsIgnoreCase(hd.get("upgrade"))) {
        ra.write("HTTP/1.1 426 Upgrade Required\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".getBytes(UTF8)); socket.close(); return;
      }
      String accept = base64(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(UTF8)));
      ra.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF8)); ra.flush();
      Map<String,String> q = thamSo(phan[1]); String ten = lamSachTen(q.get("ten"));
      boolean dung = token.equals(q.get("token")), xinDuyet = "1".equals(q.get("ma")), laLeader = "leader".equals(q.get("role"));
      synchronized (this) {
        if (laLeader) {
          if (!dung || leader != null || !leaderToken.equals(q.get("leaderToken"))) { new May(socket, ra, 0, ten, true).dong(1008, "Invalid leader credentials"); return; }
          mayNay = new May(socket, ra, ++soId, ten, false); leader = mayNay; may.put(socket, mayNay);
        } else if (dung) { mayNay = new May(socket, ra, ++soId, ten, true); may.put(socket, mayNay); guiSau = choVao(mayNay); }
        else if (xinDuyet) {
          mayNay = new May(socket, ra, ++soId, ten, true); may.put(socket, mayNay); mayNay.gui("{\"type\":\"cho-duyet\"}");
          May m = mayNay; mayNay.hen = hen.schedule(() -> { if (m.cho) { m.gui("{\"type\":\"tu-choi\",\"lyDo\":\"het-gio\"}"); m.dong(4008, "Approval timeout"); } }, choDuyetMs, TimeUnit.MILLISECONDS);
        } else { new May(socket, ra, 0, ten, true).dong(1008, "Invalid room token"); return; }
        broadcast();
      }
      if (guiSau != null) for (String s : guiSau) mayNay.gui(s);
      docKhung(vao, mayNay);
    } catch (Exception ignored) {
    } finally { if (mayNay != null) roiPhong(mayNay); else try { socket.close(); } catch (IOException ignored) {} }
  }

  private void docKhung(InputStream vao, May m) throws IOException {
    ByteArrayOutputStream gop = null;
    while (!m.dong) {
      int b0 = vao.read(), b1 = vao.read(); if (b0 < 0 || b1 < 0) return;
      boolean fin = (b0 & 0x80) != 0; int op = b0 & 0x0f, mask = b1 & 0x80; long len = b1 & 0x7f;
      if (len == 126) len = ((docDu(vao, 1)[0] & 0xffL) << 8) | (docDu(vao, 1)[0] & 0xffL);
      else if (len == 127) { len = 0; for (byte x : docDu(vao, 8)) len = (len << 8) | (x & 0xffL); }
      if (mask == 0 || len < 0 || len > TOI_DA + 1024) { m.dong(1009, "Message too big"); return; }
      byte[] mk = docDu(vao, 4), d = docDu(vao, (int) len); for (int i = 0; i < d.length; i++) d[i] ^= mk[i & 3];
      if (op == 8) { m.dong(1000, ""); return; } if (op == 9) { synchronized (m.ra) { guiKhung(m.ra, 10, d); } continue; } if (op == 10) continue;
      if (op != 1 && op != 2 && op != 0) continue;
      // Khung tiếp nối (op 0) được nối vào tin đang gom; khung text/binary bắt đầu tin mới.
      if (op != 0) gop = new ByteArrayOutputStream(d.length);
      if (gop == null) return; gop.write(d); if (gop.size() > TOI_DA + 1024) { m.dong(1009, "Message too big"); return; }
      if (fin) { xuLy(m, new String(gop.toByteArray(), UTF8)); gop = null; }
    }
  }

  private void xuLy(May nguon, String tin) {
    List<May> can; May moi = null; List<String> guiSau = null; try { synchronized (this) {
      Map<String,String> d = JsonGon.docDoiTuong(tin); if (d == null) return; String type = JsonGon.chuoi(d.get("type"));
      if ("gio".equals(type)) {
        if (nguon != leader && nguon.cho) return; double t0;
        try { t0 = Double.parseDouble(String.valueOf(d.get("t0")).trim()); } catch (NumberFormatException e) { return; }
        if (Double.isNaN(t0) || Double.isInfinite(t0)) return;
        nguon.gui("{\"type\":\"gio\",\"t0\":" + (t0 == Math.rint(t0) && Math.abs(t0) < 1e15 ? String.valueOf((long) t0) : String.valueOf(t0)) + ",\"ts\":" + System.currentTimeMillis() + "}"); return;
      }
      if (nguon != leader) return;
      if ("duyet".equals(type)) {
        int id; try { id = (int) Double.parseDouble(String.valueOf(d.get("id")).trim()); } catch (NumberFormatException e) { return; }
        boolean ok = "true".equals(String.valueOf(d.get("dongY")).trim());
        for (May m : may.values()) if (m.id == id && m.cho && m != leader) { if (ok) guiSau = choVao(moi = m); else { m.gui("{\"type\":\"tu-choi\"}"); if(m.hen!=null)m.hen.cancel(false); m.dong(4003,"Rejected"); } broadcast(); break; }
        return;
      }
      if ("score".equals(type)) { String duLieu = JsonGon.chuoi(d.get("data")); if (duLieu == null || !duLieu.startsWith("data:application/zip;base64,")) return; sheet = tin; }
      else if ("nhip".equals(type)) { double b; try { b = Double.parseDouble(String.valueOf(d.get("bpm")).trim()); } catch (NumberFormatException e) { return; } if (!(b > 0.0)) return; nhip = tin; }
      else if ("control".equals(type)) { String v = d.get("view"); if (v == null || !v.trim().startsWith("{")) return; control = tin; }
      else return; can = daVao(); can.remove(nguon);
    } } finally { if (guiSau != null) for (String s : guiSau) moi.gui(s); }
    for (May m : can) m.gui(tin);
  }

  // Bản nhạc đã lưu có thể rất lớn: chỉ lấy ra ở đây, nơi gọi gửi sau khi nhả khoá phòng.
  private List<String> choVao(May m) { m.cho = false; if(m.hen!=null)m.hen.cancel(false); m.gui("{\"type\":\"vao-duoc\"}"); List<String> r=new ArrayList<>(); if(sheet!=null)r.add(sheet); if(control!=null)r.add(control); if(nhip!=null)r.add(nhip); return r; }
  private List<May> daVao(){List<May> r=new ArrayList<>();for(May m:may.values())if(!m.cho&&!m.dong)r.add(m);return r;}
  private void broadcast(){String r="{\"type\":\"room\",\"members\":"+daVao().size()+"}";for(May m:daVao())m.gui(r);if(leader==null)return;StringBuilder b=new StringBuilder("{\"type\":\"thanh-vien\",\"ds\":[");boolean dau=true;for(May m:may.values())if(m!=leader&&!m.dong){if(!dau)b.append(',');dau=false;b.append("{\"id\":").append(m.id).append(",\"ten\":").append(JsonGon.viet(m.ten)).append(",\"cho\":").append(m.cho).append('}');}leader.gui(b.append("]}").toString());}
  private void roiPhong(May m){List<May> bao=null;synchronized(this){if(m.hen!=null)m.hen.cancel(false);m.dongNgay();if(may.remove(m.socket)==null)return;if(m==leader){leader=null;sheet=control=nhip=null;bao=new ArrayList<>(may.values());may.clear();}else broadcast();}if(bao!=null)for(May x:bao)x.dong(1000,"Leader ended room");}

  private final class May { final Socket socket; final OutputStream ra; final int id; final String ten; volatile boolean cho, dong; ScheduledFuture<?> hen;
    May(Socket s,OutputStream r,int i,String t,boolean c){socket=s;ra=r;id=i;ten=t;cho=c;}
    void gui(String s){if(dong)return;try{guiKhung(ra,1,s.getBytes(UTF8));}catch(IOException e){dongNgay();}}
    void dong(int ma,String lyDo){if(dong)return;try{byte[]b=lyDo.getBytes(UTF8),p=new byte[b.length+2];p[0]=(byte)(ma>>8);p[1]=(byte)ma;System.arraycopy(b,0,p,2,b.length);guiKhung(ra,8,p);}catch(IOException ignored){}dongNgay();}
    void dongNgay(){dong=true;try{socket.close();}catch(IOException ignored){}}
  }

  static void guiKhung(OutputStream ra,int op,byte[]d)throws IOException{synchronized(ra){byte[]h;int n=d.length;if(n<126)h=new byte[]{(byte)(0x80|op),(byte)n};else if(n<65536)h=new byte[]{(byte)(0x80|op),126,(byte)(n>>8),(byte)n};else{h=new byte[10];h[0]=(byte)(0x80|op);h[1]=127;for(int i=0;i<8;i++)h[9-i]=(byte)((long)n>>(i*8));}ra.write(h);ra.write(d);ra.flush();}}
  private static byte[] docDu(InputStream vao,int n)throws IOException{byte[]b=new byte[n];int t=0;while(t<n){int r=vao.read(b,t,n-t);if(r<0)throw new IOException("Hết dữ liệu");t+=r;}return b;}
  private static String docDauHttp(InputStream vao)throws IOException{ByteArrayOutputStream b=new ByteArrayOutputStream();int dem=0;while(true){int x=vao.read();if(x<0)return null;b.write(x);if(x=='\r'||x=='\n')dem++;else dem=0;if(dem==4)return new String(b.toByteArray(),UTF8);if(b.size()>16384)return null;}}
  private static Map<String,String>thamSo(String path){Map<String,String>m=new HashMap<>();int q=path.indexOf('?');if(q<0)return m;for(String p:path.substring(q+1).split("&")){int e=p.indexOf('=');try{if(e>0)m.put(URLDecoder.decode(p.substring(0,e),"UTF-8"),URLDecoder.decode(p.substring(e+1),"UTF-8"));else if(!p.isEmpty())m.put(URLDecoder.decode(p,"UTF-8"),"");}catch(Exception ignored){}}return m;}
  static String lamSachTen(String t){String s=t==null?"":t.replaceAll("[\\u0000-\\u001f<>]","").trim();if(s.codePointCount(0,s.length())>60)s=s.substring(0,s.offsetByCodePoints(0,60));return s.isEmpty()?"Thiết bị":s;}
  private static String ngauNhien(int n){byte[]b=new byte[n];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
  static String base64(byte[]b){StringBuilder s=new StringBuilder();String a="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";for(int i=0;i<b.length;i+=3){int v=((b[i]&255)<<16)|(i+1<b.length?((b[i+1]&255)<<8):0)|(i+2<b.length?(b[i+2]&255):0);s.append(a.charAt((v>>18)&63)).append(a.charAt((v>>12)&63)).append(i+1<b.length?a.charAt((v>>6)&63):'=').append(i+2<b.length?a.charAt(v&63):'=');}return s.toString();}
  public static void main(String[]args)throws Exception{PhongMayChu p=mo(args.length>0?Integer.parseInt(args[0]):CONG_GOC,args.length>1?Long.parseLong(args[1]):120_000);System.out.println("{\"port\":"+p.cong()+",\"token\":\""+p.token()+"\",\"leaderToken\":\""+p.leaderToken()+"\"}");System.out.flush();while(System.in.read()>=0){}p.dong();}
}
