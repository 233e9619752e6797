/*
 * Stand-in for the AdFit (Daum Ad@m) SDK's AdView (the SDK can't be had here): a plain View that
 * a layout can inflate. It fetches no ad, so it calls none of the listeners it is given.
 */
package net.daum.adam.publisher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.daum.adam.publisher.impl.AdError;

public class AdView extends View {
	public enum AnimationType { FLIP_HORIZONTAL }

	public interface OnAdClickedListener { void OnAdClicked(); }
	public interface OnAdFailedListener { void OnAdFailed(AdError error, String message); }
	public interface OnAdLoadedListener { void OnAdLoaded(); }
	public interface OnAdWillLoadListener { void OnAdWillLoad(String url); }
	public interface OnAdClosedListener { void OnAdClosed(); }

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnAdClickedListener(OnAdClickedListener l) {}
	public void setOnAdFailedListener(OnAdFailedListener l) {}
	public void setOnAdLoadedListener(OnAdLoadedListener l) {}
	public void setOnAdWillLoadListener(OnAdWillLoadListener l) {}
	public void setOnAdClosedListener(OnAdClosedListener l) {}
	public void setAdCache(boolean cache) {}
	public void setAnimationType(AnimationType type) {}
	public void destroy() {}
}
