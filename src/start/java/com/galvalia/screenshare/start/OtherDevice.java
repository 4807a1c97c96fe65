package com.galvalia.screenshare.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.activity.MainActivity;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The paired device in a test: the tablet, the other install of this program with its own
 * ScreenShare service, in a JVM of its own (TabletDevice) and a network namespace of its own,
 * joined to the test's by a veth pair (10.77.1.1 here, 10.77.1.2 there), so that both services
 * have their ports. The two find each other as devices on a network do. {@link #call} runs a
 * static method of the test sources on the tablet; the phone's main looper runs while it waits.
 * Needs root (unshare, ip), as the tests' namespace does. What the tablet logs goes to
 * target/tablet-device.log.
 */
public final class OtherDevice implements AutoCloseable
{
	public static final String ADDRESS = "10.77.1.2";
	private static final String HERE = "10.77.1.1";
	/** The longest wait of one step of the link, on either side. */
	private static final long STEP = 60000;
	private final Process process;
	private final PrintWriter in;
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

	/** Starts the tablet as the system would start the process of that component of the manifest. */
	public OtherDevice(String component) throws Exception
	{
		sh("ip link del ot0 2>/dev/null; ip link add ot0 type veth peer name ot1 && ip addr add " + HERE
				+ "/24 dev ot0 && ip link set ot0 up");
		List<String> command = new ArrayList<String>();
		command.add("unshare");
		command.add("-n");
		command.add("sh");
		command.add("-c");
		command.add("while ! ip link show ot1 >/dev/null 2>&1; do sleep 0.05; done; ip link set lo up && ip addr add "
				+ ADDRESS + "/24 dev ot1 && ip link set ot1 up && exec \"$@\"");
		command.add("sh");
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (!arg.startsWith("-agentlib") && !arg.startsWith("-javaagent"))
			{
				command.add(arg);
			}
		}
		command.add("-Drobolectric.logging=stdout");
		command.add("-Ddevice.process=" + Host.find(component).process);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("org.junit.runner.JUnitCore");
		command.add(TabletDevice.class.getName());
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// the pair's end goes to the tablet's namespace once unshare has made it
		String here = Files.readSymbolicLink(Paths.get("/proc/self/ns/net")).toString();
		while (here.equals(Files.readSymbolicLink(Paths.get("/proc/" + process.pid() + "/ns/net")).toString()))
		{
			Thread.sleep(10);
		}
		sh("ip link set ot1 netns " + process.pid());
		in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"), true);
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		final PrintWriter log = new PrintWriter(new FileWriter("target/tablet-device.log"), true);
		Thread reader = new Thread("tablet output")
		{
			public void run()
			{
				try
				{
					String line;
					while ((line = out.readLine()) != null)
					{
						int at = line.indexOf(TabletDevice.REPLY);
						if (at >= 0)
						{
							// undoes TabletDevice's escaping in one pass: each escaped backslash is a
							// backslash, each "\n" between them a line break
							replies.add(Arrays.stream(line.substring(at + TabletDevice.REPLY.length()).split("\\\\\\\\", -1))
									.map(part -> part.replace("\\n", "\n")).collect(Collectors.joining("\\")));
							line = line.substring(0, at);
						}
						log.println(line);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(log);
				}
				replies.add("failed the tablet's JVM ended (target/tablet-device.log)");
				log.close();
			}
		};
		reader.setDaemon(true);
		reader.start();
		try
		{
			String ready = reply(120000);
			if (!ready.equals("ready"))
			{
				throw new AssertionError(ready);
			}
		}
		catch (Throwable e)
		{
			close();
			throw e;
		}
	}

	/**
	 * Runs that static method ("package.Class.method") of the test sources on the tablet's main
	 * thread with those arguments, and returns what it returned, as a string.
	 */
	public String call(String method, String... args) throws Exception
	{
		StringBuilder line = new StringBuilder(method);
		for (String arg : args)
		{
			line.append('\t').append(arg);
		}
		in.println(line);
		// a call on the tablet may wait a step of its own (connectToPhone), then answers
		String reply = reply(2 * STEP);
		if (!reply.startsWith("ok "))
		{
			throw new AssertionError("on the tablet, " + method + ": " + reply);
		}
		return reply.substring(3);
	}

	private String reply(long timeout) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			String reply = replies.poll(20, TimeUnit.MILLISECONDS);
			if (reply != null)
			{
				return reply;
			}
		}
		throw new AssertionError("the tablet didn't answer in time (target/tablet-device.log)");
	}

	/**
	 * Pairs the tablet with this phone over Wi-Fi as their users do: the tablet's user picks the
	 * phone in the service's settings, the phone's user confirms. Each step waits on its own
	 * (STEP) and the next goes on once the program has done it, so that a slow step on a busy
	 * machine takes nothing from the others.
	 */
	public void link(Application phone) throws Exception
	{
		joinWifi(phone);
		// The phone's service waits for its user's answer only while its prompt shows, which it
		// looks at 2 s after the request: where the settings screen came up later than that (a
		// busy machine), it shows no prompt, or the request ends before the answer, and the
		// tablet's user asks again.
		for (int asked = 1; ; asked++)
		{
			// the tablet finds the phone (its own wait) and asks
			call(OtherDevice.class.getName() + ".connectToPhone", HERE);
			Intent[] command = new Intent[1];
			step(() -> (command[0] = shadowOf(phone).getNextStartedActivity()) != null
					&& command[0].getIntExtra("DialogControlCommand", 0) == 1, "the phone wasn't asked to pair");
			ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, command[0]).setup();
			AlertDialog confirm = ReflectionHelpers.getField(settings.get(), "mWaitingConfirmDialog");
			if (confirm != null)
			{
				confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// the request ends: linked (3), or not
				step(() -> ScreenShareSettings.singleton().getServiceState() != 2, "the tablet didn't connect");
			}
			settings.pause().stop().destroy();
			if (ScreenShareSettings.singleton().getServiceState() == 3)
			{
				return;
			}
			if (asked == 5)
			{
				throw new AssertionError("the tablet didn't connect");
			}
		}
	}

	/** Runs the phone's main looper until the condition holds, for at most STEP. */
	private static void step(BooleanSupplier condition, String failure) throws Exception
	{
		long end = System.currentTimeMillis() + STEP;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError(failure);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The device is on a Wi-Fi network (the veth pair stands in for it). */
	static void joinWifi(Application app)
	{
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * On the tablet: its user picks the phone at that address once its service has found it and
	 * has ended its request of before, if any (STEP at most).
	 */
	static String connectToPhone(String address) throws Exception
	{
		long end = System.currentTimeMillis() + STEP;
		while (System.currentTimeMillis() < end)
		{
			for (DeviceInfo device : ScreenShareSettings.singleton().getDeviceInfoList())
			{
				if (address.equals(device.mAddressWifi) && ScreenShareSettings.singleton().getServiceState() != 2)
				{
					ServiceApplication.instance.mAppSettings.connectToDevice(device.mDeviceID);
					return device.mDeviceName;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		throw new AssertionError("the tablet didn't find the phone");
	}

	/** Ends the tablet's JVM (its namespace and the veth pair go with it). */
	@Override
	public void close() throws Exception
	{
		in.close();
		if (!process.waitFor(10, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			process.waitFor();
		}
	}

	private static void sh(String script) throws Exception
	{
		Process p = new ProcessBuilder("sh", "-c", script).inheritIO().start();
		if (p.waitFor() != 0)
		{
			throw new AssertionError("failed: " + script);
		}
	}
}
