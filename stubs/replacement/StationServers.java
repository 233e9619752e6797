/*
 * Working replacement, on this machine, for the servers that the app reaches over the internet
 * and that can't be had here: the broadcaster's playlist page (GET /en) and the stations' ICY
 * streams (any other path), on 127.0.0.1 ports 80 and 8004. stubs/hosts points the app's host
 * names here. Both files are read on each request, so a run can change what shows.
 *
 * Playlist file: one broadcast a line, "HH:mm|composer|title" (CET); an empty field leaves its
 * span out of the page. Titles file: one stream a line, "path|title"; a path with no line sends
 * no StreamTitle.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class StationServers {

	static final int META_INT = 8192;
	static final int BLOCKS = 4;

	private final File mPlaylist;
	private final File mTitles;
	private final HttpServer[] mServers = new HttpServer[2];

	public StationServers(File playlist, File titles) throws IOException {
		mPlaylist = playlist;
		mTitles = titles;
		int[] ports = {80, 8004};
		for (int i = 0; i < ports.length; i++) {
			mServers[i] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ports[i]), 0);
			mServers[i].createContext("/", this::handle);
			mServers[i].start();
		}
	}

	public void stop() {
		for (HttpServer s : mServers) {
			s.stop(0);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try (OutputStream out = ex.getResponseBody()) {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/en")) {
				byte[] page = playlistPage().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				ex.sendResponseHeaders(200, page.length);
				out.write(page);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			boolean withMeta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
			if (withMeta) {
				ex.getResponseHeaders().set("icy-metaint", "" + META_INT);
			}
			ex.sendResponseHeaders(200, 0);
			byte[] meta = metaBlock(title(mTitles, path));
			for (int i = 0; i < BLOCKS; i++) {
				out.write(new byte[META_INT]); // silence
				if (withMeta) {
					out.write(meta);
				}
			}
		}
	}

	/** The metadata block for a title: length byte, then the text padded to 16 bytes. */
	static byte[] metaBlock(String title) {
		if (title == null) {
			return new byte[1];
		}
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] meta = new byte[1 + blocks * 16];
		meta[0] = (byte) blocks;
		System.arraycopy(text, 0, meta, 1, text.length);
		return meta;
	}

	String playlistPage() throws IOException {
		StringBuilder page = new StringBuilder("<html><body>\n");
		for (String line : Files.readAllLines(mPlaylist.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f.length < 3) {
				continue;
			}
			page.append("<div class=\"text-w\">")
				.append(span("time-xs", f[0]))
				.append(span("titletag", f[1]))
				.append(span("artist", f[2]))
				.append("</div>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	private static String span(String cls, String text) {
		if (text.trim().isEmpty()) {
			return "";
		}
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<span class=\"" + cls + "\">" + escaped + "</span>";
	}

	/** The title that the titles file gives a path, or null. */
	private static String title(File file, String path) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", 2);
			if (f.length == 2 && f[0].equals(path)) {
				return f[1];
			}
		}
		return null;
	}
}
