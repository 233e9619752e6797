/*
 * Downloads the station's playlist page with Jsoup and turns each broadcast entry into a
 * PlayListItem holding both the page's hour and that time's hour in the device zone. getPlayList
 * first calls CalcTimeZone, then reads the time, artist and title spans of each entry.
 * makePlayListItem then converts each CET hour:minute on today's CET date into local time. Entries
 * with an unparsable time or a missing text span are skipped, and a failed download yields an
 * empty array.
 */
package betty.app.streamingplayer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetPlayList {

	/**
	 * Whole-hour difference between the default zone and CET, set by CalcTimeZone.
	 */
	static int mHourAdd; 
	
	
	 public static void CalcTimeZone(){
         Date date = new Date();
         DateFormat df = new SimpleDateFormat("HH:mm");
         TimeZone tz_cur = TimeZone.getDefault();
         df.setTimeZone(tz_cur); // set format object to the current time zone

         // Prints the zone's display name, the current time in that zone and its raw offset in
         // whole hours to standard output.
         System.out.format("%s %s %d %n", tz_cur.getDisplayName(), df.format(date),
                         tz_cur.getRawOffset()/1000/3600);

         TimeZone tz = TimeZone.getTimeZone("CET");
         df.setTimeZone(tz); // set format object to CET

         System.out.format("%s %s %d %n", tz.getDisplayName(), df.format(date),
                         tz.getRawOffset()/1000/3600);
         
         // Raw offsets ignore daylight saving, and integer division truncates. For example,
         // Asia/Seoul (+9) against CET (+1) gives 8, while a +5:30 zone gives 16200000/1000/3600 =
         // 4.
         mHourAdd = (tz_cur.getRawOffset() - tz.getRawOffset())/1000/3600;
         
         
 }
	
	static PlayListItem makePlayListItem(int hour, int minute, String composer, String title) 	 {
	
	        Date date = new Date();
	        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        TimeZone tz = TimeZone.getTimeZone("CET");
	        df.setTimeZone(tz);
	        String cur_date_string = df.format(date);
	        SimpleDateFormat sdfCet = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        sdfCet.setTimeZone(tz);
	        // Hour and minute are not zero-padded, giving for instance "… 7:5"; SimpleDateFormat's
	        // parse still reads this as 07:05.
	        String input = String.format("%s %d:%d",cur_date_string, hour, minute);
	        Date inputDate = null;
	        try {
				inputDate = sdfCet.parse(input);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		    SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm") ;
		    sdfLocal.setTimeZone(TimeZone.getDefault()); // set format object to the current time zone
		    // The local string has the form "yyyy-MM-dd HH:mm". The first token is skipped, and
		    // the hour is read from the second token split at ':'. For example, 14:30 CET in
		    // Asia/Seoul in winter becomes 22:30, so 22 is kept. At 20:00 CET the local time rolls
		    // over to 04:00 the next day, and only 4 is kept.
		    Scanner scn = new Scanner(sdfLocal.format(inputDate));
		    scn.next(); // skip date
		    Scanner hourScan = new Scanner(scn.next()); 
		    hourScan.useDelimiter(":");
		    // The arguments follow PlayListItem's order: the page hour, then the local hour, then
		    // the minute.
		    return new PlayListItem(hour, hourScan.nextInt(), minute, composer, title);
  }

static PlayListItem[] getPlayList() {

	 CalcTimeZone();
	 ArrayList<PlayListItem> items = new ArrayList<PlayListItem>();
	String url = "http://www.radioswissclassic.ch/en";
	
	Document doc = null;
	try {
		// On IOException the stack trace is printed and doc stays null, so an empty array is
		// returned.
		doc = Jsoup.connect(url).get();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	if(doc != null) {
		// Each div.text-w is treated as one entry; its first span.time-xs holds the broadcast time
		// as hour:minute.
		Elements elems = doc.select("div.text-w");
		for(int ii=0; ii < elems.size(); ii++) {
			Element e = elems.get(ii);
			Elements tmElem = e.select("span.time-xs"); // time of broadcast
			if(tmElem.size() >= 1) {
				String tm = tmElem.get(0).text();
				int aHourSwiss = 0;
				int aMinute = 0;
				if(tm != null) {
					try {
					// Non-numeric text, such as a missing minute or a word in place of a time,
					// throws from nextInt, and continue drops the entry.
					Scanner scn = new Scanner(tm).   useDelimiter(":");
					 aHourSwiss = scn.nextInt();
					 aMinute =  scn.nextInt();
				 } catch (Exception e1) {
					continue;
			}
				}
				// The artist text comes from span.titletag and the title from span.artist. "(CH)"
				// is removed from both before trimming, so "Orchestra (CH)" becomes "Orchestra".
				Elements artistElem = e.select("span.titletag"); // artist
				if(artistElem.size() >= 1) {
					String artist = artistElem.get(0).text();
					Elements titleElem = e.select("span.artist"); // title
					if(titleElem.size() >= 1) {
						String title = titleElem.get(0).text();
						artist = artist.replace("(CH)", "");
						title = title.replace("(CH)", "");
						 artist = artist.trim();
						 title = title.trim();
						 items.add(makePlayListItem(aHourSwiss,
								 aMinute,
								 artist,
								 title));
					}
				}

			}
		}
	}
	// Copied into an array in page order.
	PlayListItem aPlayList[] = new  PlayListItem[items.size()];
	for(int ii = 0; ii < items.size(); ii++) {
		aPlayList[ii] = items.get(ii);
	}
	
	return aPlayList;
}
}
