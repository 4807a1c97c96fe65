package com.spring.remotecontrolmediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.galvalia.screenshare.IScreenShareService;
import com.galvalia.screenshare.IScreenShareServiceCallback;
import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.webserver.HttpServer;
import com.galvalia.screenshare.start.Host;
import com.spring.remotecontrolmediaplayer.android.AudioControllerActivity;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;
import com.spring.remotecontrolmediaplayer.controller.ControllerPresenter;
import com.spring.remotecontrolmediaplayer.player.PlayerPresenter;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * One side of the remote-control media player in a test: the phone (controller, host) or the
 * tablet (player). Its RCMPApplication is built as ScreenShareApplication builds it, in the
 * :remoteScreenShareRCMP process, and its ScreenShareServiceProxy is bound to {@link Link}. The
 * other side's commands are built with the program's own RCMPCmdsParser and handed to
 * RCMPCommunication as the proxy hands over what the service received from the peer.
 */
final class Rcmp
{
	Application app;
	final Link link = new Link();

	private Rcmp(Application app)
	{
		this.app = app;
	}

	/** Starts the RCMP process of the phone (host = true, the controller) or of the tablet. */
	static Rcmp start(boolean host) throws Exception
	{
		resetSingletons();
		Host.setProcess(Host.find(AudioControllerActivity.class.getName()).process);
		// The service's binder is set before the Application is created: the hook's proxy binds
		// from ScreenShareApplication.onCreate.
		Rcmp side = new Rcmp(null);
		Host.bindService(new ComponentName(Host.manifest().getAttribute("package"), ScreenShareService.class.getName()), side.link);
		side.app = RuntimeEnvironment.getApplication();
		if (RCMPApplication.instance == null)
		{
			throw new AssertionError("ScreenShareApplication did not start RCMPApplication");
		}
		if (!host)
		{
			// The tablet's ScreenShareApplication runs the hook with isHost = false; the manifest
			// package here is the phone's.
			RCMPApplication.instance = null;
			RCMPApplication.onCreate(side.app, false, true);
		}
		idle();
		return side;
	}

	/**
	 * The other device's RCMP process (host = true for the phone), run in this JVM after this one:
	 * the parts keep their state in static singletons, so one side runs at a time.
	 */
	Rcmp other(boolean host)
	{
		Rcmp side = new Rcmp(app);
		resetSingletons();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenShareService.class), side.link);
		RCMPApplication.onCreate(app, host, true);
		idle();
		return side;
	}

	private static void resetSingletons()
	{
		ObserverAdapter.getInstance().clear();
		ControllerPresenter.getInstance().exit();
		PlayerPresenter.getInstance().exit();
		RCMPApplication.instance = null;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * What the other side sends: the command with the extras, as the proxy hands received data to
	 * RCMPCommunication (callback what = 1, bundle "data").
	 */
	void receive(RCMP_COMMANDS command, Bundle extras)
	{
		receive(RCMPCmdsParser.buildCommand(command.ordinal(), extras));
	}

	void receive(byte[] data)
	{
		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		RCMPApplication.getCommEngine().onCallbackCalled(msg);
		idle();
	}

	static Bundle extras(Object... keysAndValues)
	{
		Bundle b = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			Object v = keysAndValues[i + 1];
			if (v instanceof Integer)
			{
				b.putInt((String) keysAndValues[i], (Integer) v);
			}
			else
			{
				b.putString((String) keysAndValues[i], (String) v);
			}
		}
		return b;
	}

	/** The commands this side sent, by name, in order. */
	List<String> sentCommands() throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (JSONObject o : link.sent())
		{
			names.add(o.getString("RCMP_CMD"));
		}
		return names;
	}

	/** The last command of that name this side sent, or null. */
	JSONObject lastSent(String command) throws Exception
	{
		JSONObject last = null;
		for (JSONObject o : link.sent())
		{
			if (o.getString("RCMP_CMD").equals(command))
			{
				last = o;
			}
		}
		return last;
	}

	/** The activity intent this side started last (from the application, as the presenters do). */
	Intent nextStartedActivity()
	{
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The ScreenShare service's binder as this side's proxy sees it while the link to the other
	 * device is up: data and files go to the other side (recorded here), the HTTP file server is
	 * the service's own, the peer's address is this machine.
	 */
	static final class Link extends IScreenShareService.Stub
	{
		final List<byte[]> data = new ArrayList<byte[]>();
		final List<String> files = new ArrayList<String>();
		String servedFolder;
		String servedUrl;

		synchronized List<JSONObject> sent() throws Exception
		{
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (byte[] d : data)
			{
				list.add(new JSONObject(new String(d)));
			}
			return list;
		}

		@Override public boolean registerCallback(IScreenShareServiceCallback cb, String pkg, String remotePkg, String info) { return true; }
		@Override public boolean unregisterCallback(IScreenShareServiceCallback cb) { return true; }
		@Override public String getRemoteDeviceName(String pkg) { return "tablet"; }
		@Override public int getRemoteDeviceType(String pkg) { return 0; }
		@Override public String getRemoteDeviceAddress(String pkg) { return "127.0.0.1"; }
		@Override public String getRemoteDeviceInfo(String pkg) { return ""; }
		@Override public String checkRemotePackage(String pkg, String remotePkg) { return remotePkg; }
		@Override public int sendRemoteActivity(String pkg, Intent intent) { return 1; }
		@Override public int sendRemoteBroadcast(String pkg, Intent intent) { return 1; }
		@Override public int sendRemoteService(String pkg, Intent intent) { return 1; }
		@Override public synchronized int sendFile(String pkg, String remotePkg, String local, String remote, String extra) { files.add(local); return 1; }
		@Override public int sendRawFile(String pkg, String remotePkg, String local, String remote, String extra) { return 1; }
		@Override public synchronized int sendData(String pkg, String remotePkg, byte[] d) { data.add(d); return 1; }
		@Override public int enableAppConnection(String pkg, String remotePkg, Intent intent, String tip, String url) { return 1; }
		@Override public int disableAppConnection(String pkg, String remotePkg) { return 1; }
		@Override public int getAppConnectionState(String pkg, String remotePkg) { return 2; }
		@Override public boolean checkAppConnection(String pkg, String remotePkg) { return true; }
		@Override public boolean tickResponse(String pkg, String remotePkg) { return true; }
		@Override public String getServiceInfo() { return ""; }
		@Override public int getApiVersion() { return 1; }
		@Override public int showRemoteNotification(String pkg, String remotePkg, int id, Bitmap icon, String title, String desc, int defaults, int pendingType, int pendingRequestCode, Intent pendingIntent, int pendingFlags) { return 1; }
		@Override public int cancelRemoteNotification(String pkg, String remotePkg, int id) { return 1; }
		@Override public int cancelSendFile(String pkg, String remotePkg, String local, String remote, String extra) { return 1; }
		@Override public int getErrorCode(String pkg, String remotePkg) { return 0; }
		@Override public String getRemoteDeviceList(String pkg) { return ""; }
		@Override public int sendDataWithPriority(String pkg, String remotePkg, int priority, byte[] d) { return sendData(pkg, remotePkg, d); }

		@Override
		public String startHttpFileServer(String pkg, String remotePkg, int port, String resourceBase, String contextPath)
		{
			servedFolder = resourceBase;
			servedUrl = HttpServer.singleton().startHttpFileServer(pkg, remotePkg, port, resourceBase, contextPath);
			return servedUrl;
		}

		@Override
		public int stopHttpFileServer(String pkg, String remotePkg, String url)
		{
			HttpServer.singleton().stopHttpFileServer(pkg, remotePkg, url);
			return 1;
		}
	}
}
