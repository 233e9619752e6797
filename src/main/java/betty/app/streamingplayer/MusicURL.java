/*
 * Describes one stream as a format code (MP3 or AAC), an info string and a URL.
 */
package betty.app.streamingplayer;

public class MusicURL {
	static final int MP3 = 0;
	public int mType;
	public String mInfo;
	public String mURL;
	static final int AAC = 1;
	MusicURL(int pType, String pInfo, String pURL) {
		mType = pType;
		mInfo = pInfo;
		mURL = pURL;
	}
}
