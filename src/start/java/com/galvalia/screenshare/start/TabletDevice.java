package com.galvalia.screenshare.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The tablet as another device: the install com.galvalia.screenshare.tablet (TabletRunner) in a
 * JVM of its own, which OtherDevice starts in a network namespace of its own. It starts as the
 * system would (the process of the part named by -Ddevice.process, the Application, the
 * ScreenShare service in its process, the storage with the media store, the activities that the
 * program starts: {@link Activities}), then runs what the
 * other side asks, one line each on standard input: "Class.method" and its string arguments,
 * separated by tabs. The method is a static one of the test sources, run on this device's main
 * thread; its result (a string, or the failure) is one line on standard output after REPLY. The
 * main looper runs between calls, as the device's main thread does.
 */
@RunWith(TabletRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TabletDevice
{
	static final String REPLY = "\u0001reply ";
	/** This device's Application, for the calls. */
	public static Application app;
	/** Its activities, which the program starts and the host shows. */
	public static Activities activities;

	@Test
	public void run() throws Exception
	{
		Host.setProcess(System.getProperty("device.process"));
		app = RuntimeEnvironment.getApplication();
		// the tablet is on the Wi-Fi network that the veth pair makes
		OtherDevice.joinWifi(app);
		// its own name and address (the phone has the host's defaults)
		BluetoothAdapter.getDefaultAdapter().setName("Tablet of Ann");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:02");
		Host.startServices(app);
		Host.mountStorage(app, android.os.Environment.getExternalStorageDirectory());
		activities = new Activities(app);
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread("device input")
		{
			public void run()
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					String line;
					while ((line = in.readLine()) != null)
					{
						lines.add(line);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				lines.add("");
			}
		};
		reader.setDaemon(true);
		reader.start();
		reply("ready");
		long clock = System.currentTimeMillis();
		while (true)
		{
			// the device's clock goes on as time does: what its main thread posts for later runs then
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			Host.startServices(app);
			activities.run();
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			if (line == null)
			{
				continue;
			}
			if (line.isEmpty())
			{
				return;
			}
			String[] words = line.split("\t", -1);
			int dot = words[0].lastIndexOf('.');
			try
			{
				Class<?>[] types = new Class<?>[words.length - 1];
				java.util.Arrays.fill(types, String.class);
				Method method = Class.forName(words[0].substring(0, dot)).getDeclaredMethod(words[0].substring(dot + 1), types);
				method.setAccessible(true);
				Object result = method.invoke(null, (Object[]) java.util.Arrays.copyOfRange(words, 1, words.length));
				reply("ok " + (result == null ? "" : result.toString()));
			}
			catch (InvocationTargetException e)
			{
				reply("failed " + trace(e.getCause()));
			}
			catch (Exception e)
			{
				reply("failed " + trace(e));
			}
		}
	}

	private static void reply(String text)
	{
		System.out.println(REPLY + text.replace("\\", "\\\\").replace("\n", "\\n"));
		System.out.flush();
	}

	private static String trace(Throwable t)
	{
		StringWriter s = new StringWriter();
		t.printStackTrace(new PrintWriter(s));
		return s.toString();
	}
}
