/*
 * Wraps the AdFit banner view. InitBannerAdfit casts the given view to the AdFit AdView, attaches
 * click, failure, load, will-load and close listeners, disables ad caching, sets a horizontal flip
 * animation and shows the view. The failure and load listeners report back through AdControl's
 * handler as SHOW_ADMOB or SHOW_ADFIT, so AdControl decides which banner stays visible.
 */
package betty.app.streamingplayer;

import android.util.Log;
import android.view.View;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.impl.AdError;

public class AdfitControl {
	
	
	 private static final String LOGTAG = "AdfitBanner";
	 private static AdfitControl instance = null;
	private AdView adView = null;
	public static AdfitControl getInstance() {
		if(instance == null) {
			instance = new AdfitControl();
		}
		return instance;
	}
	
	public AdfitControl(){
		
	}

	
	/**
	 * The field is cleared after destroy(), so a second Destroy call does nothing.
	 */
	public void Destroy() {
		if(adView != null) {
			adView.destroy();
			adView = null;
		}
	}
	
	public void InitBannerAdfit(View _view)
	 {
		// A null view registers nothing and leaves any earlier adView in place. A non-null view
		// that is not an AdFit AdView throws ClassCastException.
		if(_view != null) {
			// adView 등록		  	
		  	adView = (AdView) _view;
		
		  	// 광고 클릭 리스너 등록
		    adView.setOnAdClickedListener(new AdView.OnAdClickedListener() {
		      public void OnAdClicked() {
		        Log.i(LOGTAG, "광고를 클릭했습니다.");
		      }
		    });
		
		    // 광고 실패 리스너 등록
		    adView.setOnAdFailedListener(new AdView.OnAdFailedListener() {
		      // A failure posts SHOW_ADMOB, so AdControl loads and shows the AdMob banner in this
		      // banner's place.
		      public void OnAdFailed(AdError error, String message) {
		        Log.w(LOGTAG, message);
		        AdControl.getInstance().mAdHandler.sendEmptyMessage(AdControl.SHOW_ADMOB);
			    }
		    });
			
				// 광고 수신 리스너 등록
		    adView.setOnAdLoadedListener(new AdView.OnAdLoadedListener() {
		      public void OnAdLoaded() {
		        Log.i(LOGTAG, "광고가 정상적으로 로딩되었습니다.");
		        // A successful load posts SHOW_ADFIT, so AdControl shows this view and hides the
		        // AdMob one.
		        AdControl.getInstance().mAdHandler.sendEmptyMessage(AdControl.SHOW_ADFIT);
			    }
		    });
		    
				// 광고 요청 리스너 등록
		    adView.setOnAdWillLoadListener(new AdView.OnAdWillLoadListener() {
		      public void OnAdWillLoad(String url) {
		        Log.i(LOGTAG, "광고를 불러옵니다. : " + url);
		      }
		    });
		    
		    // 광고 닫힘 리스너 등록
		    adView.setOnAdClosedListener(new AdView.OnAdClosedListener() {
		      public void OnAdClosed() {
		        Log.i(LOGTAG, "광고를 닫았습니다.");
		      }
		    });
		    
		    
		     adView.setAdCache(false);
		    // set ad animation
		     adView.setAnimationType(AdView.AnimationType.FLIP_HORIZONTAL);
		    adView.setVisibility(View.VISIBLE);

		}
	 }

}
