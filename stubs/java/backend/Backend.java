// Replacement for the app's backend server (which can't be had): one JDK HTTP server on
// 127.0.0.1:80 that routes by path alone, for every host the app names, to the rules in Store.
// Also serves the stored files (photos, pages, APKs) and, for the map's static image (the
// renderer's part), the placeholder picture stubs/staticimage.png. Replies are UTF-8 JSON, HTTP 200.
// Each request line goes to the store's access log.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {
	private static final Store store = new Store();
	private static HttpServer server;

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() {
		if (server != null)
			return;
		// threads inherit the daemon flag, so the server's own dispatcher is made from a daemon thread
		IOException[] failed = new IOException[1];
		Thread t = new Thread(() -> {
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				s.createContext("/", Backend::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread w = new Thread(r, "backend");
					w.setDaemon(true);
					return w;
				}));
				s.start();
				server = s;
			} catch (IOException e) {
				failed[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failed[0] != null)
			throw new RuntimeException("backend could not start", failed[0]);
	}

	public static Store store() {
		return store;
	}

	private static void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		store.log(ex.getRequestMethod() + " " + ex.getRequestURI());
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST") && !path.equals("/photo/upload"))
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			Object r = route(path, q, body);
			if (r == null) {
				code = 404;
				type = "text/plain; charset=utf-8";
				out = "not found".getBytes(StandardCharsets.UTF_8);
			} else if (r instanceof byte[]) {
				type = path.endsWith(".html") ? "text/html; charset=utf-8"
						: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
				out = (byte[]) r;
			} else {
				if (r instanceof String)
					type = "text/plain; charset=utf-8";
				out = (r instanceof String ? (String) r : Store.json(r)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// a request the rules cannot read (e.g. a number that is not one): not JSON, so the app sees a failure
			code = 500;
			type = "text/plain; charset=utf-8";
			out = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	/** A Map (JSON), a String (a non-JSON reply), bytes (a file) or null (unknown path). */
	private static Object route(String path, Map<String, String> q, byte[] body) throws IOException {
		Store s = store;
		switch (path) {
		case "/jsp/userIsExist.jsp": return s.userIsExist(q);
		case "/jsp/pos/addUser.jsp": return s.addUser(q);
		case "/jsp/pos/login.jsp": return s.login(q);
		case "/jsp/getPassword.jsp": return s.getPassword(q);
		case "/jsp/chanagePassword.jsp": return s.chanagePassword(q);
		case "/jsp/updateUserInfo.jsp": return s.updateUserInfo(q);
		case "/jsp/updateBaiduId.jsp": return s.updateBaiduId(q);
		case "/jsp/updateJiguangId.jsp": return s.updateJiguangId(q);
		case "/jsp/pos/updateVerAndIsOpen.jsp": return s.updateVerAndIsOpen(q);
		case "/jsp/addCheck.jsp": return s.addCheck(q);
		case "/jsp/delCheck.jsp": return s.delCheck(q);
		case "/jsp/passCheck.jsp": return s.passCheck(q);
		case "/jsp/delFamily.jsp": return s.delFamily(q);
		case "/jsp/pos/addMessage.jsp": return s.addMessage(q);
		case "/jsp/pos/getMessage.jsp": return s.getMessage(q);
		case "/jsp/pos/getSystemMessage.jsp": return s.getSystemMessage(q);
		case "/jsp/getPhoneTrack.jsp": return s.getPhoneTrack(q);
		case "/jsp/pos/sendPushZhiling.jsp": return s.sendPushZhiling(q);
		case "/jsp/pos/sendPushZhilingToAll.jsp": return s.sendPushZhilingToAll(q);
		case "/jsp/pos/getParentVer.jsp":
		case "/jsp/pos/getParentVer_forxiaomi.jsp": return s.getParentVer();
		case "/jsp/pos/addPosTask.jsp": return s.addPosTask(q);
		case "/jsp/pos/getCostDetial.jsp": return s.getCostDetial(q);
		case "/jsp/pos/getHelpList.jsp": return s.getHelpList();
		case "/jsp/addProblemMsg.jsp": return s.addProblemMsg(q);
		case "/jsp/pos/getMyFamily.jsp": return s.getMyFamily(q);
		case "/jsp/pos/getUserInfo.jsp": return s.getUserInfo(q);
		case "/jsp/pos/getUsersInfo.jsp": return s.getUsersInfo(q);
		case "/jsp/pos/getPos.jsp": return s.getPos(q);
		case "/jsp/pos/updatePos.jsp": return s.updatePos(q);
		case "/jsp/pos/getPushMessage.jsp": return s.getPushMessage(q);
		case "/photo/upload": return s.upload(q.get("key"), q.get("token"), body);
		case "/staticimage": return Files.readAllBytes(Paths.get("stubs/staticimage.png"));
		default: return s.file(path);
		}
	}

	/** Query string or form body, UTF-8 URL-decoded. */
	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (!p.isEmpty())
					m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}
}
