/*
 * Hands out SpdWebView instances placed in a container's webview_wrapper frame, and keeps every
 * view it creates in one list so a free one can be reused instead of built. attachWebViewToLayout
 * reuses a view or creates one, detachWebViewFromLayout tears one view down and drops it from the
 * list, and clearAllWebViews destroys them all. The methods that touch the list are synchronized
 * on the factory.
 */
package com.galvalia.screenshare.premium.activity;

import android.content.Context;
import android.widget.FrameLayout;

import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

import java.util.ArrayList;

public class WebViewFactory {
	private static final String TAG = "WebViewFactory";
	private ArrayList<SpdWebView> mWebViews;


	public WebViewFactory() {
		mWebViews = new ArrayList<SpdWebView>();
	};

	public synchronized SpdWebView attachWebViewToLayout(Context context,
			FrameLayout webviewContainLayout, int startType, SpdWebView parent) {
		SpdWebView mCurrentWebView = null;

		FrameLayout mWebViewWrapper = (FrameLayout) webviewContainLayout
				.findViewById(R.id.webview_wrapper);

		// Reuse happens only for top-level views; a view with a parent web view is always newly
		// created so setParentWebView can link it.
		if (parent == null) {
			for (SpdWebView webView : mWebViews) {
				if (webView.isFree()) {
					mCurrentWebView = webView;
					break;
				}
			}
		}

		if (mCurrentWebView != null) {
			mWebViewWrapper.addView(mCurrentWebView);
			mCurrentWebView.setParentLayout(mWebViewWrapper);
			mCurrentWebView.setProgress(0);
			// A reused view gets its options reset here, a newly created one does not.
			mCurrentWebView.initializeOptions(false);
		} else {
			mCurrentWebView = new SpdWebView(context);
			mWebViewWrapper.addView(mCurrentWebView);
			mCurrentWebView.setParentLayout(mWebViewWrapper);
			mCurrentWebView.setParentWebView(parent);
			mCurrentWebView.setProgress(0);
			mWebViews.add(mCurrentWebView);
		}

		return mCurrentWebView;
	}

	public synchronized boolean detachWebViewFromLayout(SpdWebView webView) {
		if (null == webView) {
			return false;
		}
		// A free view counts as already detached and stays in the list for later reuse.
		if (webView.isFree()) {
			return true;
		}

		FrameLayout mWebViewWrapper = webView.getParentLayout();
		if (null != mWebViewWrapper) {
			mWebViewWrapper.removeAllViews();
		}
		webView.getSettings().setJavaScriptEnabled(false);
		if (webView.isLoading()) {
			webView.stopLoading(false);
		}

		webView.setParentLayout(null);
		webView.freeMemory();
		mWebViews.remove(webView);
		webView.destroySafety();
		System.gc();

		return true;
	}

	public synchronized boolean clearAllWebViews() {
		for (SpdWebView webView : mWebViews) {
			if (!webView.isFree()) {
				FrameLayout mWebViewWrapper = webView.getParentLayout();
				if (null != mWebViewWrapper) {
					mWebViewWrapper.removeAllViews();
				}
				webView.setParentLayout(null);
			}
			// Unlike detach, free views are destroyed here too before the list is emptied.
			webView.destroySafety();
			System.gc();
		}

		System.gc();
		mWebViews.clear();

		return false;

	}

	public void destory() {
		clearAllWebViews();

	}

}
