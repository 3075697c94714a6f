// Stand-in for the SDK's ad, config and tracker servers, which can't be had here (ad services are
// not rebuilt). A small HTTP server on 127.0.0.1 that answers what the SDK asks, built from the
// request; every URL it hands out points back at itself. Run: java stubs/AdServer.java PORT [APK]
// (APK: the advertised app's package file, served as /app/game.apk).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
	static String base;
	static byte[] apk = new byte[0];

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		base = "http://127.0.0.1:" + port;
		if (args.length > 1) {
			apk = Files.readAllBytes(Paths.get(args[1]));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		System.out.println("[ad server] listening on " + base);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String note = "";
		String type = "application/json; charset=utf-8";
		byte[] answer;
		if (path.equals("/Api/AdTrack/index")) {
			String adType = find(body, "\"ad_type\":(\\d+)");
			note = "ad_type " + adType;
			answer = bytes(ad(body, adType));
		} else if (path.equals("/conf")) {
			note = query;
			answer = bytes("{\"status\":true,\"frequency\":100,\"interval\":30,\"video_skip\":false}");
		} else if (path.equals("/media/video.mp4")) {
			type = "video/mp4";
			answer = new byte[64 * 1024];
		} else if (path.equals("/app/game.apk")) {
			type = "application/vnd.android.package-archive";
			answer = apk;
		} else if (path.equals("/landing.html")) {
			type = "text/html; charset=utf-8";
			answer = bytes("<html><body><h1>Example Game</h1><a href=\"" + base + "/app/game.apk\">Download</a></body></html>");
		} else if (path.startsWith("/track/")) {
			note = "tracker " + path.substring(7);
			answer = new byte[0];
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			System.out.println("[ad server] " + exchange.getRequestMethod() + " " + path + " 404");
			return;
		}
		System.out.println("[ad server] " + exchange.getRequestMethod() + " " + path + " " + note);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The answer to an ad request: a video ad for ad_type 1, else an html page of the asked size. */
	static String ad(String request, String adType) {
		String kind = switch (String.valueOf(adType)) {
			case "1" -> "video";
			case "2" -> "banner";
			case "3" -> "interstitial";
			case "4" -> "fullscreen";
			default -> "ad";
		};
		String key = find(request, "\"magic_key\":\"([^\"]*)\"");
		if (key == null || key.isEmpty()) {
			return "{\"code\":1,\"msg\":\"magic_key missing\"}";
		}
		String adext = "{\"package\":\"com.example.game\",\"app_name\":\"Example Game\","
				+ "\"down_start\":" + trackers(kind + "/down_start") + ",\"down_succ\":" + trackers(kind + "/down_succ")
				+ ",\"install_start\":" + trackers(kind + "/install_start") + ",\"install_succ\":" + trackers(kind + "/install_succ")
				+ ",\"active\":[]}";
		if ("1".equals(adType)) {
			String endCard = "<html><body style='margin:0;background:#223'><a href='" + base + "/app/game.apk'>"
					+ "<h1 style='color:#fff'>Example Game</h1><p style='color:#fff'>Install now</p></a></body></html>";
			return "{\"code\":0,\"msg\":\"\",\"ad\":{\"adtype\":1,\"lpg\":\"" + base + "/app/game.apk\",\"imp\":"
					+ trackers(kind + "/imp") + ",\"click\":" + trackers(kind + "/click") + "},\"adext\":" + adext
					+ ",\"video\":{\"video_url\":\"" + base + "/media/video.mp4\",\"duration\":15,\"html\":"
					+ quote(endCard) + ",\"video_start\":" + trackers(kind + "/video_start") + ",\"video_imp\":"
					+ trackers(kind + "/video_imp") + ",\"video_click\":" + trackers(kind + "/video_click") + "}}";
		}
		String width = find(request, "\"adwidth\":(\\d+)");
		String height = find(request, "\"adheight\":(\\d+)");
		String page = "<html><body style='margin:0' onload=\"sqad.adShow('" + base + "/track/" + kind + "/page_show')\">"
				+ "<div style='width:" + width + "px;height:" + height + "px;background:#2a6' "
				+ "onclick=\"sqad.adClick('" + base + "/track/" + kind + "/page_click?x=IT_CLK_PNT_DOWN_X@@" + base
				+ "/track/" + kind + "/page_click2')\">Ad " + width + "x" + height + " (type " + adType + ")</div></body></html>";
		return "{\"code\":0,\"msg\":\"\",\"ad\":{\"adtype\":2,\"lpg\":\"" + base + "/landing.html\",\"imp\":"
				+ trackers(kind + "/imp") + ",\"click\":" + trackers(kind + "/click") + ",\"html\":" + quote(page) + "},\"adext\":"
				+ adext + "}";
	}

	static String trackers(String name) {
		return "[\"" + base + "/track/" + name + "\"]";
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
