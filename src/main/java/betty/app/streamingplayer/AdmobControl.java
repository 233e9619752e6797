/*
 * Keeps the AdMob banner view and sends it one default ad request. Destroy only drops the
 * reference and does not call the view's own destroy.
 */
package betty.app.streamingplayer;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdmobControl {
	
	
	private static AdmobControl instance = null;
	private AdView adView = null;
	public static AdmobControl getInstance() {
		if(instance == null) {
			instance = new AdmobControl();
		}
		return instance;
	}
	
	public AdmobControl(){
		
	}

	
	public void Destroy() {
		this.adView = null;
	}

	/**
	 * A null view passes the cast but then throws NullPointerException at loadAd.
	 */
	public void InitBannerAdmob(View _view) {
		this.adView = (AdView) _view;
		AdRequest  adRequest = new AdRequest.Builder().build();
		this.adView.loadAd(adRequest);
	}
}
