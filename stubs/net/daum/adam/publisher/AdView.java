/*
 * Stand-in for the AdFit (Daum Ad@m) SDK's AdView (the SDK can't be had here): a plain View that
 * a layout can inflate and that keeps the listeners it is given. No ad is fetched, so none of
 * them is called.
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

	OnAdClickedListener mClicked;
	OnAdFailedListener mFailed;
	OnAdLoadedListener mLoaded;
	OnAdWillLoadListener mWillLoad;
	OnAdClosedListener mClosed;
	boolean mAdCache;
	AnimationType mAnimationType;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnAdClickedListener(OnAdClickedListener l) { mClicked = l; }
	public void setOnAdFailedListener(OnAdFailedListener l) { mFailed = l; }
	public void setOnAdLoadedListener(OnAdLoadedListener l) { mLoaded = l; }
	public void setOnAdWillLoadListener(OnAdWillLoadListener l) { mWillLoad = l; }
	public void setOnAdClosedListener(OnAdClosedListener l) { mClosed = l; }
	public void setAdCache(boolean cache) { mAdCache = cache; }
	public void setAnimationType(AnimationType type) { mAnimationType = type; }

	public void destroy() {
		mClicked = null;
		mFailed = null;
		mLoaded = null;
		mWillLoad = null;
		mClosed = null;
	}
}
