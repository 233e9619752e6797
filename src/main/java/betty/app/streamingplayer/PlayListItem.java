/*
 * Holds one playlist entry: the page's hour, the matching local hour, the minute, and the artist
 * and title texts from GetPlayList.
 */
package betty.app.streamingplayer;

public class PlayListItem {
	public int mHourSwiss;
	public int mHourLocal;
	public int mMinute;
	public String mComposer;
	public String mTitle;
	/**
	 * Leaves the numbers at 0 and the strings null.
	 */
	PlayListItem() {}
	PlayListItem(int pHourSwiss, int pHourLocal, int pMinute, String pComposer, String pTitle) {
		mHourSwiss = pHourSwiss;
		mHourLocal = pHourLocal;
		mMinute = pMinute;
		mComposer = pComposer;
		mTitle = pTitle;
	}
}
