package betty.app.streamingplayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title that a stream sends in its ICY metadata: the audio is asked for with
 * "Icy-MetaData: 1", and after every icy-metaint bytes of it comes a length byte, then that
 * many times 16 bytes of text such as "StreamTitle='Artist - Title';".
 */
public class IcyStreamMeta {

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
	private URL mStreamUrl;

	public IcyStreamMeta(URL streamUrl) {
		mStreamUrl = streamUrl;
	}

	/**
	 * Returns the stream's current title, or "" when the stream sends none.
	 */
	public String getTitle() throws IOException {
		HttpURLConnection con = (HttpURLConnection) mStreamUrl.openConnection();
		con.setRequestProperty("Icy-MetaData", "1");
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
			String metaInt = con.getHeaderField("icy-metaint");
			if (metaInt == null) {
				return "";
			}
			in.readFully(new byte[Integer.parseInt(metaInt.trim())]); // skip the audio
			byte[] meta = new byte[in.readUnsignedByte() * 16];
			in.readFully(meta);
			Matcher m = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
			return m.find() ? m.group(1) : "";
		} finally {
			con.disconnect();
		}
	}
}
