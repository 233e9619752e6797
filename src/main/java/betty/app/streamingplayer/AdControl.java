/*
 * Picks which ad banner an activity shows and swaps between the two views. InitBanner stores the
 * AdFit and AdMob views and starts either the AdFit banner or, when the AdFit view is null, the
 * AdMob banner. AdfitControl's listeners later post SHOW_ADMOB or SHOW_ADFIT to mAdHandler, which
 * starts AdMob if needed and makes one view visible and the other invisible. Destroy releases both
 * banner singletons.
 */
package betty.app.streamingplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.daum.adam.publisher.AdView;

public class AdControl {

	public static final int SHOW_ADMOB = 0;
	public static final int SHOW_ADFIT = 1;
	private static AdControl instance = null;
	private View mAdfitView;
	private View mAdmobView;

	/**
	 * Lazy singleton without synchronization. The first call also constructs mAdHandler, so that
	 * call must come from a thread with a Looper.
	 */
	public static AdControl getInstance() {
		if(instance == null) {
			instance = new AdControl();
		}
		return instance;
	}
	
	/**
	 * _admobView must be a Google Mobile Ads AdView, because AdmobControl casts it to that type.
	 */
	public void InitBanner(Activity activity, View _admobView)
	{
		
		AdView adfitView = activity.findViewById(R.id.adAdfitView);
		
		final TimeZone timeZone = TimeZone.getDefault(); 
				
		 if( timeZone.getID().equals("Asia/Seoul"))  // 한국이면서 
         {
             Log.i("timezone", "timezone is Asia/Seoul");
         }
         else
        	 Log.i("timezone", "timezone is not Asia/Seoul");
		 
		 SimpleDateFormat simpleDateformat = new SimpleDateFormat("w"); // week in year
		 final String weekNumberStr = simpleDateformat.format(new Date()); // 1==the first week
		
		 int wknum = Integer.parseInt(weekNumberStr);
		 if(wknum % 2 == 0)
		 {
		}
		 // AdFit is not used; the AdMob banner is always shown
		 adfitView = null;


	    // adfitView was cleared above, so mAdfitView is always null here and only the AdMob
	    // branch runs.
	    mAdfitView = adfitView;
	    mAdmobView = _admobView;
	    if(mAdfitView != null) {
			AdfitControl.getInstance().InitBannerAdfit(mAdfitView);
	    } else {
	    	AdmobControl.getInstance().InitBannerAdmob(mAdmobView);
	    }
	}

	public void Destroy() {
		AdfitControl.getInstance().Destroy();
    	AdmobControl.getInstance().Destroy();
	}


	/**
	 * Handler() binds to the Looper of the thread that creates AdControl. Messages posted from the
	 * AdFit listeners are therefore handled there, and view visibility changes happen on that
	 * thread.
	 */
	Handler mAdHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        // Only the values 0 and 1 are acted on; any other what code is ignored. On failure the
	        // AdMob request is started before its view is made visible.
	        if (msg.what == SHOW_ADMOB) { // adfit sdk failed
	        	Log.i("AdControl", "Adfit failed");
	        	AdmobControl.getInstance().InitBannerAdmob(mAdmobView);
	        	ShowAdmobView();
	        }
	        if (msg.what == SHOW_ADFIT) { // adfit sdk success
	        	Log.i("AdControl", "Adfit success");
	        	ShowAdfitView(); 
	        }
	    }
	};
	

	/**
	 * Both views are null-checked because either one may never have been set. INVISIBLE hides a
	 * view but keeps its layout space.
	 */
	private void ShowAdfitView() {
		if(mAdfitView != null)
			mAdfitView.setVisibility(View.VISIBLE);
		if(mAdmobView != null)
			mAdmobView.setVisibility(View.INVISIBLE);
	}

	private void ShowAdmobView() {
		if(mAdmobView != null)
			mAdmobView.setVisibility(View.VISIBLE);
		if(mAdfitView != null)
			mAdfitView.setVisibility(View.INVISIBLE);
	}

}
