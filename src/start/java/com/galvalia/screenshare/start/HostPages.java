package com.galvalia.screenshare.start;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for a page: Robolectric's WebView records each load and fetches nothing, so the
 * host reports a recorded load to the page's clients as a WebView reports one: its start, its
 * progress, its title (the host's WebView names a page by its url), its icon and its finish; or,
 * for a file the page can't show, the download it hands on.
 */
public final class HostPages
{
	private HostPages()
	{
	}

	/** The recorded load started (onPageStarted, progress 10). */
	public static String start(WebView view)
	{
		ShadowWebView page = shadowOf(view);
		String url = page.getLastLoadedUrl();
		page.getWebViewClient().onPageStarted(view, url, null);
		view.getWebChromeClient().onProgressChanged(view, 10);
		return url;
	}

	/** The page's title came (onReceivedTitle). */
	public static void title(WebView view, String title)
	{
		view.getWebChromeClient().onReceivedTitle(view, title);
	}

	/** The page's favicon came (onReceivedIcon). */
	public static void icon(WebView view, Bitmap icon)
	{
		shadowOf(view).setFavicon(icon);
		view.getWebChromeClient().onReceivedIcon(view, icon);
	}

	/**
	 * The recorded load is a file that a page can't show: as a WebView does, the host asks the
	 * server for it (its headers) and hands the url, the page's user agent and the answer's
	 * disposition, type and length to the page's download listener.
	 */
	public static void download(WebView view) throws IOException
	{
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection answer = (HttpURLConnection) new URL(url).openConnection();
		answer.setRequestMethod("HEAD");
		try
		{
			shadowOf(view).getDownloadListener().onDownloadStart(url, view.getSettings().getUserAgentString(),
					answer.getHeaderField("Content-Disposition"), answer.getContentType(), answer.getContentLengthLong());
		}
		finally
		{
			answer.disconnect();
		}
	}

	/** The recorded load finished (progress 100, onPageFinished). */
	public static void finish(WebView view)
	{
		view.getWebChromeClient().onProgressChanged(view, 100);
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
	}

	/** Reports the recorded load of each page under root, start to finish. */
	public static void reportAll(View root)
	{
		for (WebView view : webViews(root, new ArrayList<WebView>()))
		{
			if (shadowOf(view).getLastLoadedUrl() != null && view.getWebChromeClient() != null)
			{
				start(view);
				title(view, view.getTitle());
				finish(view);
			}
		}
	}

	private static List<WebView> webViews(View view, List<WebView> found)
	{
		if (view instanceof WebView)
		{
			found.add((WebView) view);
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				webViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
