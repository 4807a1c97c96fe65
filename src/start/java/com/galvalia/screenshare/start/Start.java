package com.galvalia.screenshare.start;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the program with Robolectric as its host. It does the host's part and no more:
 * makes this JVM the process that the manifest gives the component, lets Robolectric create the
 * Application from the manifest, starts the activity (the launcher, or the class or intent action
 * given as -Dstart=...), then prints what the screen shows and writes target/start.png.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		String what = System.getProperty("start", "").trim();
		Host.Component component = Host.find(what);
		String pkg = Host.manifest().getAttribute("package");
		String process = component != null ? component.process : pkg;
		Host.setProcess(process);

		Application app = RuntimeEnvironment.getApplication();
		// -Dstart.storage=DIR: a folder of files as the device's external storage
		String storage = System.getProperty("start.storage", "").trim();
		Host.mountStorage(app, storage.isEmpty() ? Environment.getExternalStorageDirectory() : new File(storage).getAbsoluteFile());
		Host.startServices(app);
		System.out.println("== Application " + app.getClass().getName() + " in process " + process);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.tag.equals("ScreenShareApplication"))
			{
				System.out.println("   " + item.msg);
			}
		}
		if (component == null)
		{
			System.out.println("== The manifest names no " + (what.isEmpty() ? "launcher" : what) + " yet");
			return;
		}
		Class<?> cls;
		try
		{
			cls = Class.forName(component.className);
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("== " + component.className + " is not in the build yet");
			return;
		}

		Intent intent = new Intent(component.action != null ? component.action : Intent.ACTION_MAIN);
		intent.setClassName(app, component.className);
		if (what.isEmpty())
		{
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// -Dstart.list=NAME=a,b,... gives the intent a string array list extra, as "am start --esal"
		String list = System.getProperty("start.list", "").trim();
		if (list.contains("="))
		{
			String[] nameAndItems = list.split("=", 2);
			intent.putStringArrayListExtra(nameAndItems[0], new java.util.ArrayList<String>(java.util.Arrays.asList(nameAndItems[1].split(","))));
		}
		// -Dstart.url=... starts it with a VIEW intent for that address
		String url = System.getProperty("start.url", "").trim();
		if (!url.isEmpty())
		{
			intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(url));
		}
		Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the host's part for the pages that the screen shows: each recorded load reported
		HostPages.reportAll(activity.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idle();
		// the background work it began (e.g. the organizer indexing the storage) ends first
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 600 && tasks.getActiveCount() + tasks.getQueue().size() > 0; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			if (shadowOf(n).getContentTitle() != null)
			{
				System.out.println("== Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
			}
		}

		System.out.println("== " + component.className + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root, "   ");
		writePng(root, new File("target/start.png"));
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
			{
				System.out.println(indent + text);
			}
		}
		else if (view instanceof AdapterView)
		{
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			{
				System.out.println(indent + "- " + adapter.getItem(i));
			}
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void writePng(View root, File file)
	{
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== Screen written to " + file);
		}
		catch (Exception e)
		{
			System.out.println("== No picture of the screen: " + e);
		}
	}
}
