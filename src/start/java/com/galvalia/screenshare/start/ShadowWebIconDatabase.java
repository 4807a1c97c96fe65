package com.galvalia.screenshare.start;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric leaves out: WebIconDatabase.getInstance asks the WebView
 * provider, which Robolectric does not have (UnsupportedOperationException). The host's icon
 * database keeps no icons: opening, closing, retaining and releasing do nothing, and a request
 * is never answered, as for a page whose icon is unknown.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase
{
	private static final WebIconDatabase NO_ICONS = new WebIconDatabase()
	{
		@Override
		public void open(String path)
		{
		}

		@Override
		public void close()
		{
		}

		@Override
		public void removeAllIcons()
		{
		}

		@Override
		public void requestIconForPageUrl(String url, IconListener listener)
		{
		}

		@Override
		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener)
		{
		}

		@Override
		public void retainIconForPageUrl(String url)
		{
		}

		@Override
		public void releaseIconForPageUrl(String url)
		{
		}
	};

	@Implementation
	protected static WebIconDatabase getInstance()
	{
		return NO_ICONS;
	}
}
