// Stand-in for the tablet (the client install of this program) in the service's tests; see below.
package com.galvalia.screenshare.tabletpeer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvalia.screenshare.service.synchronize.RMConnection;
import com.galvalia.screenshare.service.synchronize.RMPackage;
import com.galvalia.screenshare.service.tools.IntentTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the tablet: the other install of this program (package
 * com.galvalia.screenshare.tablet, the client side of the link), used by the tests because the
 * service can't run twice in one JVM. It speaks the service's protocol as the client does:
 * discovery JSON by UDP (it listens on the client search port, sends to the host search port),
 * AUTH_REQ / AUTH_RESP / AUTH_CONFIRM / WAITING_CONFIRM / CONFIRMCONNECTED and the one-byte
 * handshake over TCP to the phone's auth port or over Bluetooth socket streams, then the link's
 * packages (TICK / TICK_RESP, DISCONNECT, FORGET, RESULT). Its answers follow from what it
 * receives and from the state it keeps of the phone; it reuses the program's framing (RMPackage,
 * RMConnection.receivePackageFromStream).
 * Its apps (see "apps on the tablet"): the packages installed and those running (registered with
 * its service), their app connections with the phone's apps (ENABLE / DISABLE and their
 * responses), the register infos both sides exchange, data, remote intents and notifications.
 * Files (see "files"): it receives and sends files as the program does, over its own Wi-Fi file
 * socket (it listens on the transfer port at its own address) and as FILE_* packages on a
 * Bluetooth link, for its apps whose app connection with the phone is on.
 */
public class TabletPeer
{
	/** Device states, as the program numbers them (DeviceState). */
	public static final int CONNECTED = 1;
	public static final int REMEMBERED = 3;
	public static final int REMEMBERED_WITHOUT_RECONNECT = 4;
	public static final int NOT_CONNECTED = 5;

	public String mName;
	public final String mId;
	public String mVersion = "ScreenShare V6.0.0";
	/** This device's own address: a loopback address other than the phone's lets it listen on the phone's ports. */
	public String mAddress = "127.0.0.1";

	/** The phone as this side knows it: null until discovered. */
	public String mPhoneName;
	public String mPhoneId;
	public String mPhoneAddress;
	public volatile int mPhoneState = NOT_CONNECTED;
	/** The phone's RESULT 104 (its description), once connected. */
	public volatile String mPhoneInfo;

	/** What happened, in order: "AUTH_RESP 2", "CONNECTED", "REFUSED 2", "TICK_RESP", "DISCONNECT", "FORGET", "CLOSED". */
	public final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

	private DatagramSocket mSearchSocket;
	private InputStream mIn;
	private OutputStream mOut;
	private Socket mSocket;
	private volatile boolean mClosed;

	public TabletPeer(String name, String id)
	{
		mName = name;
		mId = id;
	}

	/********************************************************
	 * discovery (UDP)
	 *******************************************************/

	/** Listens for the phone's answers on the client search port, at this device's (loopback) address only. */
	public void openSearch(int clientPort) throws IOException
	{
		mSearchSocket = new DatagramSocket(new InetSocketAddress(mAddress, clientPort));
	}

	/** Announces this device to the phone's search port, asking for an answer or not. */
	public void announce(String host, int hostPort, boolean needReturn) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("myName", mName);
		json.put("myVersionName", mVersion);
		json.put("myID", mId);
		json.put("needReturn", needReturn);
		json.put("myOsVersion", "Android 15(35)");
		json.put("myWiFiMac", "");
		byte[] data = json.toString().getBytes("UTF-8");
		DatagramSocket ds = new DatagramSocket(new InetSocketAddress(mAddress, 0));
		try
		{
			ds.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), hostPort));
		}
		finally
		{
			ds.close();
		}
	}

	/**
	 * Waits for one announcement from the phone and takes its name, id and address; answers with
	 * its own when the phone asks for one. False when none came in time.
	 */
	public boolean receiveAnnouncement(int timeoutMs, int hostPort) throws Exception
	{
		byte[] buf = new byte[512];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		mSearchSocket.setSoTimeout(timeoutMs);
		try
		{
			mSearchSocket.receive(packet);
		}
		catch (java.net.SocketTimeoutException e)
		{
			return false;
		}
		JSONObject json = new JSONObject(new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8"));
		String id = json.getString("myID");
		if (!id.equalsIgnoreCase(mPhoneId))
		{
			mPhoneState = NOT_CONNECTED;
		}
		mPhoneId = id;
		mPhoneName = json.getString("myName");
		mPhoneAddress = packet.getAddress().getHostAddress();
		if (json.getBoolean("needReturn"))
		{
			announce(mPhoneAddress, hostPort, false);
		}
		return true;
	}

	public void closeSearch()
	{
		if (mSearchSocket != null)
		{
			mSearchSocket.close();
		}
	}

	/********************************************************
	 * pairing and the link
	 *******************************************************/

	/** Connects by TCP to the phone's auth port and runs the session on its own thread. */
	public Thread connectWifi(final int authPort, final int authType)
	{
		Thread t = new Thread("TabletPeer-wifi")
		{
			public void run()
			{
				try
				{
					Socket s = new Socket();
					s.bind(new InetSocketAddress(mAddress, 0));
					s.connect(new InetSocketAddress(InetAddress.getByName(mPhoneAddress), authPort), 3000);
					mSocket = s;
					session(s.getInputStream(), s.getOutputStream(), authType);
				}
				catch (Exception e)
				{
					mEvents.add("CLOSED");
				}
			}
		};
		t.start();
		return t;
	}

	/**
	 * Runs the session over streams already connected (a Bluetooth socket's), on its own thread.
	 * The radio here is a pipe, which reports a gap between two writing threads as an error: the
	 * stand-in waits through it as a radio link would.
	 */
	public Thread connectStreams(final InputStream pipe, final OutputStream out, final int authType)
	{
		final InputStream in = new InputStream()
		{
			public int read() throws IOException
			{
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				while (true)
				{
					try
					{
						return pipe.read(b, off, len);
					}
					catch (IOException e)
					{
						if (mClosed)
						{
							return -1;
						}
						if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage()))
						{
							throw e;
						}
					}
					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
						throw new IOException(e);
					}
				}
			}
		};
		Thread t = new Thread("TabletPeer-bt")
		{
			public void run()
			{
				session(in, out, authType);
			}
		};
		t.start();
		return t;
	}

	/**
	 * The client's side of the auth exchange (the state it last knew the phone in goes as
	 * preClickState), the handshake, then the link until it ends.
	 */
	private void session(InputStream in, OutputStream out, int authType)
	{
		mIn = in;
		mOut = out;
		mClosed = false;
		try
		{
			byte[] version = mVersion.getBytes("UTF-8");
			RMPackage req = new RMPackage();
			req.prepare(RMPackage.ID_AUTH_REQ, 4 + 4 + 4 + version.length);
			req.writeInteger(mPhoneState);
			req.writeInteger(authType);
			req.writeInteger(version.length);
			req.writeData(version, 0, version.length);
			send(req);

			JSONObject resp = receiveJson(RMPackage.ID_AUTH_RESP);
			int result = resp.getInt("result");
			mEvents.add("AUTH_RESP " + result);
			boolean passed = false;
			switch (result)
			{
			case 1:
				send(intPackage(RMPackage.ID_AUTH_CONFIRM, 1));
				passed = true;
				break;
			case 2:
				send(intPackage(RMPackage.ID_WAITING_CONFIRM, 1));
				int answer = 0;
				while (answer == 0)
				{
					answer = receiveJson(RMPackage.ID_AUTH_RESP).getInt("confirmAuthReqResult");
				}
				if (answer == 1)
				{
					send(jsonPackage(RMPackage.ID_AUTH_RESP, new JSONObject().put("confirmAuthReqResult", 3)));
					passed = true;
				}
				break;
			case 4:
				send(intPackage(RMPackage.ID_CONFIRMCONNECTED, 1));
				passed = true;
				break;
			default:
				mEvents.add("REFUSED " + resp.getInt("reason"));
				break;
			}
			if (passed)
			{
				out.write(1);
				out.flush();
				if (in.read() == 2)
				{
					mPhoneState = CONNECTED;
					mEvents.add("CONNECTED");
					link();
				}
			}
		}
		catch (Exception e)
		{
			// the phone closed the link
		}
		if (mPhoneState == CONNECTED)
		{
			mPhoneState = REMEMBERED;
		}
		close();
		mEvents.add("CLOSED");
	}

	private void link() throws Exception
	{
		sendRegisterInfos();
		RMPackage p = new RMPackage();
		while (RMConnection.receivePackageFromStream(p, mIn))
		{
			p.seekToData();
			switch (p.mID)
			{
			case RMPackage.ID_RESULT:
				int id = p.readInteger();
				int size = p.readInteger();
				byte[] b = new byte[size];
				p.readData(b, 0, size);
				if (id == RMPackage.RESULT_ID_REMOTE_INFO)
				{
					mPhoneInfo = new String(b, "UTF-8");
				}
				break;
			case RMPackage.ID_TICK:
				RMPackage resp = new RMPackage();
				resp.prepare(RMPackage.ID_TICK_RESP, 0);
				send(resp);
				break;
			case RMPackage.ID_TICK_RESP:
				mEvents.add("TICK_RESP");
				break;
			case RMPackage.ID_DISCONNECT:
				mPhoneState = REMEMBERED_WITHOUT_RECONNECT;
				mEvents.add("DISCONNECT");
				return;
			case RMPackage.ID_FORGET:
				mPhoneState = NOT_CONNECTED;
				mPhoneId = null;
				mPhoneName = null;
				mEvents.add("FORGET");
				return;
			case RMPackage.ID_REGISTERINFOS:
			case RMPackage.ID_ENABLE_SS:
			case RMPackage.ID_ENABLE_SS_RESP:
			case RMPackage.ID_DISABLE_SS:
			case RMPackage.ID_DISABLE_SS_RESP:
			case RMPackage.ID_DATA:
			case RMPackage.ID_INTENT:
			case RMPackage.ID_SHOW_NOTIFICATION:
			case RMPackage.ID_CANCEL_NOTIFICATION:
				appPackage(p);
				break;
			case RMPackage.ID_FILE_HEADER:
			case RMPackage.ID_FILE_BODY:
			case RMPackage.ID_FILE_TAIL:
			case RMPackage.ID_FILE_RESP:
			case RMPackage.ID_FILE_CANCELED:
				filePackage(p);
				break;
			}
		}
	}

	/** Sends a TICK on the link; the phone's TICK_RESP shows up as an event. */
	public void tick() throws Exception
	{
		RMPackage p = new RMPackage();
		p.prepare(RMPackage.ID_TICK, 4);
		p.writeInteger(0);
		send(p);
	}

	/** Asks the phone to forget this device, forgets it here too and ends the link. */
	public void forget() throws Exception
	{
		RMPackage p = new RMPackage();
		p.prepare(RMPackage.ID_FORGET, 0);
		send(p);
		mPhoneState = NOT_CONNECTED;
		mPhoneId = null;
		mPhoneName = null;
		Thread.sleep(500);
		close();
	}

	/** The next event, waiting up to timeoutMs; null when none. */
	public String nextEvent(long timeoutMs) throws InterruptedException
	{
		return mEvents.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void close()
	{
		mClosed = true;
		try
		{
			if (mSocket != null)
			{
				mSocket.close();
			}
			else if (mOut != null)
			{
				mOut.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	private synchronized void send(RMPackage p) throws IOException
	{
		p.finish();
		mOut.write(p.mBuffer.mData, 0, p.mBuffer.mSize);
		mOut.flush();
	}

	private RMPackage intPackage(int id, int value) throws Exception
	{
		RMPackage p = new RMPackage();
		p.prepare(id, 4);
		p.writeInteger(value);
		return p;
	}

	private RMPackage jsonPackage(int id, JSONObject json) throws Exception
	{
		byte[] b = json.toString().getBytes("UTF-8");
		RMPackage p = new RMPackage();
		p.prepare(id, 4 + b.length);
		p.writeInteger(b.length);
		p.writeData(b, 0, b.length);
		return p;
	}

	private JSONObject receiveJson(int id) throws Exception
	{
		RMPackage p = new RMPackage();
		if (!RMConnection.receivePackageFromStream(p, mIn) || p.mID != id)
		{
			throw new IOException("unexpected package");
		}
		p.seekToData();
		int len = p.readInteger();
		byte[] b = new byte[len];
		p.readData(b, 0, len);
		return new JSONObject(new String(b, "UTF-8"));
	}

	/********************************************************
	 * apps on the tablet: app connections, data, intents, notifications
	 *******************************************************/

	/** App connection states, as the program numbers them (AppConnectionState). */
	public static final int APP_NOT_CONNECTED = 1;
	public static final int APP_CONNECTED = 2;
	public static final int APP_CONNECTING = 3;
	public static final int APP_DISCONNECTING = 4;

	/** Packages installed on the tablet: an intent for one of them starts it. */
	public final Set<String> mInstalledApps = new HashSet<String>();
	/** Running apps registered with the tablet's service: package -> {remote package, info}. */
	public final Map<String, String[]> mRegisteredApps = new TreeMap<String, String[]>();
	/** Each registered app's connection with its phone app. */
	public final Map<String, Integer> mAppStates = new HashMap<String, Integer>();
	/** The phone's registered apps (its REGISTERINFOS): package -> info. */
	public final Map<String, String> mPhoneApps = new TreeMap<String, String>();
	/** What the tablet started: "ACTIVITY", "BROADCAST" or "SERVICE" with the intent. */
	public final BlockingQueue<Object[]> mStarted = new LinkedBlockingQueue<Object[]>();
	/** Data delivered to a connected app: {package, bytes}. */
	public final BlockingQueue<Object[]> mReceivedData = new LinkedBlockingQueue<Object[]>();
	/** Notifications shown: id -> {phone package, title, text, icon (Bitmap or null), pending intent}. */
	public final Map<Integer, Object[]> mNotifications = new TreeMap<Integer, Object[]>();
	/** What the apps' side saw, in order: "APP pkg old->new reason", "ENABLE_RESP pkg result", "NOTIFICATION id", ... */
	public final BlockingQueue<String> mAppEvents = new LinkedBlockingQueue<String>();

	/** An installed app starts and registers with the tablet's service, which tells the phone. */
	public void registerApp(String pkg, String remotePkg, String info) throws Exception
	{
		synchronized (mRegisteredApps)
		{
			mRegisteredApps.put(pkg, new String[] { remotePkg, info });
			if (!mAppStates.containsKey(pkg))
			{
				mAppStates.put(pkg, APP_NOT_CONNECTED);
			}
		}
		sendRegisterInfos();
	}

	public int appState(String pkg)
	{
		synchronized (mRegisteredApps)
		{
			Integer state = mAppStates.get(pkg);
			return state == null ? APP_NOT_CONNECTED : state;
		}
	}

	/** A tablet app asks for a connection with its phone app (intent: started there, may be null). */
	public void enableApp(String pkg, String phonePkg, Intent intent) throws Exception
	{
		byte[] intentBytes = intent == null ? new byte[0] : IntentTools.packIntentIntoString(intent).getBytes("UTF-8");
		send(fieldsPackage(RMPackage.ID_ENABLE_SS, pkg, phonePkg, intentBytes, "", ""));
		setAppState(pkg, APP_CONNECTING, 1);
	}

	public void disableApp(String pkg, String phonePkg) throws Exception
	{
		send(fieldsPackage(RMPackage.ID_DISABLE_SS, pkg, phonePkg));
		setAppState(pkg, APP_DISCONNECTING, 1);
	}

	/** A connected tablet app sends data to its phone app (the package names the receiver). */
	public void sendData(String phonePkg, byte[] data) throws Exception
	{
		send(fieldsPackage(RMPackage.ID_DATA, phonePkg, data));
	}

	/** Asks the phone to start an intent: startup 1 activity, 2 broadcast, 3 service. */
	public void sendIntent(Intent intent, int startup) throws Exception
	{
		intent.putExtra("startup", startup);
		send(fieldsPackage(RMPackage.ID_INTENT, IntentTools.packIntentIntoString(intent).getBytes("UTF-8")));
	}

	/** A tablet app shows a notification on the phone; the pending intent is started from it there. */
	public void showNotification(String pkg, String phonePkg, int id, Bitmap icon, String title, String text, int defaults,
			int pendingType, int pendingRequestCode, Intent pendingIntent, int pendingFlags) throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (icon != null)
		{
			icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		byte[] intentBytes = IntentTools.packIntentIntoString(pendingIntent).getBytes("UTF-8");
		List<Object> fields = new ArrayList<Object>();
		fields.add(pkg);
		fields.add(phonePkg);
		fields.add(id);
		fields.add(png.toByteArray());
		fields.add(title);
		fields.add(text);
		fields.add(defaults);
		fields.add(pendingType);
		fields.add(pendingRequestCode);
		fields.add(intentBytes);
		fields.add(pendingFlags);
		send(fieldsPackage(RMPackage.ID_SHOW_NOTIFICATION, fields.toArray()));
	}

	public void cancelNotification(String pkg, String phonePkg, int id) throws Exception
	{
		send(fieldsPackage(RMPackage.ID_CANCEL_NOTIFICATION, pkg, phonePkg, id));
	}

	/** The next app event, waiting up to timeoutMs; null when none. */
	public String nextAppEvent(long timeoutMs) throws InterruptedException
	{
		return mAppEvents.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** The tablet's side of the app packages the phone sends. */
	private void appPackage(RMPackage p) throws Exception
	{
		switch (p.mID)
		{
		case RMPackage.ID_REGISTERINFOS:
		{
			JSONArray infos = new JSONArray(p.readString("UTF-8"));
			synchronized (mPhoneApps)
			{
				mPhoneApps.clear();
				for (int i = 0; i < infos.length(); i++)
				{
					JSONObject info = infos.getJSONObject(i);
					mPhoneApps.put(info.getString("packageName"), info.getString("info"));
				}
			}
			mAppEvents.add("REGISTERINFOS " + mPhoneApps.keySet());
			break;
		}
		case RMPackage.ID_ENABLE_SS:
		{
			String phonePkg = p.readString("UTF-8");
			String pkg = p.readString("UTF-8");
			Intent intent = readIntent(p);
			p.readString("UTF-8");
			p.readString("UTF-8");
			// a running app connects (and is brought up with the intent); one that isn't running
			// is refused (4) and, when installed, started with the intent: it registers on start
			boolean running;
			synchronized (mRegisteredApps)
			{
				running = mRegisteredApps.containsKey(pkg);
			}
			int result = running ? 0 : 4;
			if (running)
			{
				setAppState(pkg, APP_CONNECTED, 2);
			}
			if (intent != null && mInstalledApps.contains(pkg))
			{
				mStarted.add(new Object[] { "ACTIVITY", intent });
				if (!running)
				{
					registerApp(pkg, phonePkg, "TabletApp " + pkg);
				}
			}
			send(fieldsPackage(RMPackage.ID_ENABLE_SS_RESP, phonePkg, result, ""));
			break;
		}
		case RMPackage.ID_ENABLE_SS_RESP:
		{
			String pkg = p.readString("UTF-8");
			int result = p.readInteger();
			mAppEvents.add("ENABLE_RESP " + pkg + " " + result);
			// reasons as the program gives them: 5 app not installed there, 6 app not running there
			setAppState(pkg, result == 0 ? APP_CONNECTED : APP_NOT_CONNECTED, result == 3 ? 5 : result == 4 ? 6 : 1);
			break;
		}
		case RMPackage.ID_DISABLE_SS:
		{
			String phonePkg = p.readString("UTF-8");
			String pkg = p.readString("UTF-8");
			setAppState(pkg, APP_NOT_CONNECTED, 2);
			send(fieldsPackage(RMPackage.ID_DISABLE_SS_RESP, phonePkg, 0, ""));
			break;
		}
		case RMPackage.ID_DISABLE_SS_RESP:
		{
			String pkg = p.readString("UTF-8");
			p.readInteger();
			setAppState(pkg, APP_NOT_CONNECTED, 1);
			break;
		}
		case RMPackage.ID_DATA:
		{
			String pkg = p.readString("UTF-8");
			byte[] data = new byte[p.readInteger()];
			p.readData(data, 0, data.length);
			// only a connected app gets data
			if (appState(pkg) == APP_CONNECTED)
			{
				mReceivedData.add(new Object[] { pkg, data });
			}
			break;
		}
		case RMPackage.ID_INTENT:
		{
			Intent intent = readIntent(p);
			int startup = intent.getIntExtra("startup", 0);
			String kind = startup == 1 ? "ACTIVITY" : startup == 2 ? "BROADCAST" : startup == 3 ? "SERVICE" : null;
			if (kind != null)
			{
				mStarted.add(new Object[] { kind, intent });
			}
			break;
		}
		case RMPackage.ID_SHOW_NOTIFICATION:
		{
			String phonePkg = p.readString("UTF-8");
			p.readString("UTF-8");
			int id = p.readInteger();
			byte[] png = new byte[p.readInteger()];
			p.readData(png, 0, png.length);
			String title = p.readString("UTF-8");
			String text = p.readString("UTF-8");
			p.readInteger();
			p.readInteger();
			p.readInteger();
			Intent pending = readIntent(p);
			Bitmap icon = png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
			synchronized (mNotifications)
			{
				mNotifications.put(id, new Object[] { phonePkg, title, text.isEmpty() ? title : text, icon, pending });
			}
			mAppEvents.add("NOTIFICATION " + id);
			break;
		}
		case RMPackage.ID_CANCEL_NOTIFICATION:
		{
			p.readString("UTF-8");
			p.readString("UTF-8");
			int id = p.readInteger();
			synchronized (mNotifications)
			{
				mNotifications.remove(id);
			}
			mAppEvents.add("CANCEL_NOTIFICATION " + id);
			break;
		}
		}
	}

	private void setAppState(String pkg, int state, int reason)
	{
		int old;
		synchronized (mRegisteredApps)
		{
			if (!mRegisteredApps.containsKey(pkg))
			{
				return;
			}
			old = appState(pkg);
			mAppStates.put(pkg, state);
		}
		if (old != state)
		{
			mAppEvents.add("APP " + pkg + " " + old + "->" + state + " " + reason);
		}
	}

	/** Tells the phone which apps run here, as the program does on connect and on each registration. */
	private void sendRegisterInfos() throws Exception
	{
		JSONArray infos = new JSONArray();
		synchronized (mRegisteredApps)
		{
			for (Map.Entry<String, String[]> e : mRegisteredApps.entrySet())
			{
				infos.put(new JSONObject().put("packageName", e.getKey()).put("remotePackageName", e.getValue()[0])
						.put("info", e.getValue()[1]));
			}
		}
		if (mOut != null && mPhoneState == CONNECTED)
		{
			send(fieldsPackage(RMPackage.ID_REGISTERINFOS, infos.toString()));
		}
	}

	private static Intent readIntent(RMPackage p) throws Exception
	{
		byte[] b = new byte[p.readInteger()];
		p.readData(b, 0, b.length);
		return b.length == 0 ? null : IntentTools.createIntentFromString(new String(b, "UTF-8"));
	}

	/** A package of fields in the program's encoding: strings and byte arrays length-prefixed, ints as they are. */
	private static RMPackage fieldsPackage(int id, Object... fields) throws Exception
	{
		int size = 0;
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i] instanceof String)
			{
				fields[i] = ((String) fields[i]).getBytes("UTF-8");
			}
			size += 4 + (fields[i] instanceof byte[] ? ((byte[]) fields[i]).length : 0);
		}
		RMPackage p = new RMPackage();
		p.prepare(id, size);
		for (Object f : fields)
		{
			if (f instanceof byte[])
			{
				byte[] b = (byte[]) f;
				p.writeInteger(b.length);
				p.writeData(b, 0, b.length);
			}
			else
			{
				p.writeInteger((Integer) f);
			}
		}
		return p;
	}

	/********************************************************
	 * files: the Wi-Fi transfer socket and the FILE_* packages
	 *******************************************************/

	private static final String FILE_ENDS = "\r\n<!rm>\r\n\r\n";
	private static final int FILE_BODY_SIZE = 16 * 1024;

	/** What the file side saw: "RECEIVED path state", "REFUSED path answer"; states as the program reports them. */
	public final BlockingQueue<String> mFileEvents = new LinkedBlockingQueue<String>();
	/** Received and sent files pause once for pauseMs at this offset (a slow radio); -1 none. */
	public volatile long mPauseAt = -1;
	public volatile long mPauseMs;
	/** A file sent by this side is broken off at this offset (the user cancels); -1 none. */
	public volatile long mBreakAt = -1;

	private java.net.ServerSocket mFileServer;
	private int mNextFileId = 1;
	private final BlockingQueue<long[]> mFileResps = new LinkedBlockingQueue<long[]>();
	private final java.util.Map<Integer, Object[]> mBtReceiving = new java.util.HashMap<Integer, Object[]>();

	public boolean isAppConnected(String pkg)
	{
		return appState(pkg) == APP_CONNECTED;
	}

	/**
	 * The link's connection is gone on this side while the phone, which got no word of it (a radio
	 * that went away), still counts it up.
	 */
	public void loseLink()
	{
		mPhoneState = REMEMBERED;
	}

	/** Listens on the transfer port at this device's address; each file runs on its own thread. */
	public void listenFiles(int port) throws IOException
	{
		mFileServer = new java.net.ServerSocket();
		// a radio's small window: a sender gets ahead of what this side has read by little
		mFileServer.setReceiveBufferSize(64 * 1024);
		mFileServer.bind(new InetSocketAddress(mAddress, port));
		Thread t = new Thread("TabletPeer-files")
		{
			public void run()
			{
				while (true)
				{
					final Socket s;
					try
					{
						s = mFileServer.accept();
					}
					catch (IOException e)
					{
						return;
					}
					new Thread("TabletPeer-file")
					{
						public void run()
						{
							receiveFileWifi(s);
						}
					}.start();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void closeFiles() throws IOException
	{
		mFileServer.close();
	}

	/** The receiver's checks, as the program answers a Wi-Fi header: 1 accepted, 0xFF not connected, 0 app not connected, 3 path invalid. */
	private int fileAnswer(String pkg, String path)
	{
		if (mPhoneState != CONNECTED)
		{
			return 0xFF;
		}
		if (!isAppConnected(pkg))
		{
			return 0;
		}
		java.io.File parent = new java.io.File(path).getParentFile();
		return parent != null && parent.isDirectory() ? 1 : 3;
	}

	private void receiveFileWifi(Socket s)
	{
		try
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
			while (!head.toString("UTF-8").endsWith(FILE_ENDS))
			{
				int b = in.read();
				if (b < 0)
				{
					return;
				}
				head.write(b);
			}
			JSONObject h = new org.json.JSONArray(head.toString("UTF-8")).getJSONObject(0);
			String path = h.getString("REMOTE_PATH");
			long length = h.getLong("TOTAL_LENGTH");
			int answer = fileAnswer(h.getString("PACKAGE_NAME"), path);
			out.write(answer);
			out.flush();
			if (answer != 1)
			{
				mFileEvents.add("REFUSED " + path + " " + answer);
				return;
			}
			java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			while (body.size() < length)
			{
				pauseOrBreak(body.size());
				int len = in.read(buf, 0, (int) Math.min(buf.length, length - body.size()));
				if (len < 0)
				{
					break;
				}
				body.write(buf, 0, len);
			}
			int state = body.size() == length && store(path, h.getString("ZIP_REMOTE_PATH"), body.toByteArray()) ? 100 : -7;
			out.write(state == 100 ? 1 : 0);
			out.flush();
			mFileEvents.add("RECEIVED " + path + " " + state);
		}
		catch (Exception e)
		{
			mFileEvents.add("RECEIVED ? -7");
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** Writes a received file; a compressed one (a zip path given) is unzipped to its path. */
	private static boolean store(String path, String zipPath, byte[] content) throws IOException
	{
		if (!zipPath.isEmpty())
		{
			java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(content));
			if (zin.getNextEntry() == null)
			{
				return false;
			}
			content = zin.readAllBytes();
		}
		java.nio.file.Files.write(new java.io.File(path).toPath(), content);
		return true;
	}

	private String fileHeader(String pkg, String phonePkg, String remotePath, String extra, long length) throws Exception
	{
		JSONObject h = new JSONObject();
		h.put("SENDFILE_VERSION", "v0.1.2");
		h.put("PACKAGE_NAME", phonePkg);
		h.put("REMOTE_PATH", remotePath);
		h.put("EXTRA_INFO", extra);
		h.put("TOTAL_LENGTH", length);
		h.put("ZIP_REMOTE_PATH", "");
		h.put("REG_PACKAGE_NAME", pkg);
		return new org.json.JSONArray().put(h).toString();
	}

	/**
	 * A tablet app sends a file to the phone's file port. Returns the phone's answer to the header
	 * when it refuses, else its final byte (1 received), or -7 when broken off here.
	 */
	public int sendFileWifi(String pkg, String phonePkg, byte[] content, String remotePath, String extra, int port) throws Exception
	{
		Socket s = new Socket();
		try
		{
			s.bind(new InetSocketAddress(mAddress, 0));
			s.connect(new InetSocketAddress(InetAddress.getByName(mPhoneAddress), port), 3000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write((fileHeader(pkg, phonePkg, remotePath, extra, content.length) + FILE_ENDS).getBytes("UTF-8"));
			out.flush();
			int answer = in.read();
			if (answer != 1)
			{
				return answer;
			}
			for (int off = 0; off < content.length; off += 2048)
			{
				if (pauseOrBreak(off))
				{
					return -7;
				}
				out.write(content, off, Math.min(2048, content.length - off));
			}
			out.flush();
			return in.read();
		}
		finally
		{
			s.close();
		}
	}

	/** Pauses once at mPauseAt; true when the sending is to be broken off at this offset. */
	private boolean pauseOrBreak(long offset) throws InterruptedException
	{
		if (mPauseAt >= 0 && offset >= mPauseAt)
		{
			mPauseAt = -1;
			Thread.sleep(mPauseMs);
		}
		return mBreakAt >= 0 && offset >= mBreakAt;
	}

	/**
	 * A tablet app sends a file to the phone over the Bluetooth link, on the caller's thread (a
	 * lasting one: the radio's pipe counts a finished writer as a broken link). Returns the phone's
	 * final FILE_RESP state (100 received, negative refused or failed), or the reason it was broken
	 * off with here.
	 */
	public int sendFileBt(String pkg, String phonePkg, byte[] content, String remotePath, String extra) throws Exception
	{
		int id = mNextFileId++;
		mFileResps.clear();
		byte[] header = fileHeader(pkg, phonePkg, remotePath, extra, content.length).getBytes("UTF-8");
		RMPackage p = new RMPackage();
		p.prepare(RMPackage.ID_FILE_HEADER, 4 + 4 + header.length);
		p.writeInteger(id);
		p.writeInteger(header.length);
		p.writeData(header, 0, header.length);
		send(p);
		long[] resp = mFileResps.poll(15, TimeUnit.SECONDS);
		if (resp == null || resp[1] != 0)
		{
			return resp == null ? -6 : (int) resp[1];
		}
		for (int off = 0; off < content.length; off += FILE_BODY_SIZE)
		{
			if (pauseOrBreak(off))
			{
				p.prepare(RMPackage.ID_FILE_CANCELED, 4 + 4);
				p.writeInteger(id);
				p.writeInteger(-7);
				send(p);
				return -7;
			}
			int len = Math.min(FILE_BODY_SIZE, content.length - off);
			p.prepare(RMPackage.ID_FILE_BODY, 4 + 4 + len);
			p.writeInteger(id);
			p.writeInteger(len);
			p.writeData(content, off, len);
			send(p);
		}
		p.prepare(RMPackage.ID_FILE_TAIL, 4 + 8);
		p.writeInteger(id);
		p.writeLong(content.length);
		send(p);
		while ((resp = mFileResps.poll(15, TimeUnit.SECONDS)) != null && resp[1] == 0)
		{
		}
		return resp == null ? -6 : (int) resp[1];
	}

	/** The file packages on the link. */
	private void filePackage(RMPackage p) throws Exception
	{
		switch (p.mID)
		{
		case RMPackage.ID_FILE_HEADER:
		{
			int id = p.readInteger();
			JSONObject h = new org.json.JSONArray(p.readString("UTF-8")).getJSONObject(0);
			String path = h.getString("REMOTE_PATH");
			// the Bluetooth receiver reports what it refuses for: app not connected -8, path invalid -3
			int answer = fileAnswer(h.getString("PACKAGE_NAME"), path);
			int state = answer == 1 ? 0 : answer == 0 ? -8 : -3;
			if (state == 0)
			{
				synchronized (mBtReceiving)
				{
					mBtReceiving.put(id, new Object[] { h, new java.io.ByteArrayOutputStream() });
				}
			}
			else
			{
				mFileEvents.add("REFUSED " + path + " " + state);
			}
			fileResp(id, state, 0);
			break;
		}
		case RMPackage.ID_FILE_BODY:
		{
			int id = p.readInteger();
			byte[] b = new byte[p.readInteger()];
			p.readData(b, 0, b.length);
			Object[] unit;
			synchronized (mBtReceiving)
			{
				unit = mBtReceiving.get(id);
			}
			if (unit != null)
			{
				java.io.ByteArrayOutputStream body = (java.io.ByteArrayOutputStream) unit[1];
				body.write(b);
				pauseOrBreak(body.size());
				fileResp(id, 0, body.size());
			}
			break;
		}
		case RMPackage.ID_FILE_TAIL:
		{
			int id = p.readInteger();
			long total = p.readLong();
			Object[] unit;
			synchronized (mBtReceiving)
			{
				unit = mBtReceiving.remove(id);
			}
			if (unit != null)
			{
				JSONObject h = (JSONObject) unit[0];
				byte[] body = ((java.io.ByteArrayOutputStream) unit[1]).toByteArray();
				String path = h.getString("REMOTE_PATH");
				int state = body.length == total && body.length == h.getLong("TOTAL_LENGTH")
						&& store(path, h.getString("ZIP_REMOTE_PATH"), body) ? 100 : -7;
				fileResp(id, state, body.length);
				mFileEvents.add("RECEIVED " + path + " " + state);
			}
			break;
		}
		case RMPackage.ID_FILE_RESP:
			mFileResps.add(new long[] { p.readInteger(), p.readInteger(), p.readLong() });
			break;
		case RMPackage.ID_FILE_CANCELED:
		{
			int id = p.readInteger();
			int reason = p.readInteger();
			Object[] unit;
			synchronized (mBtReceiving)
			{
				unit = mBtReceiving.remove(id);
			}
			if (unit != null)
			{
				mFileEvents.add("RECEIVED " + ((JSONObject) unit[0]).getString("REMOTE_PATH") + " " + reason);
			}
			break;
		}
		}
	}

	private void fileResp(int id, int state, long length) throws Exception
	{
		RMPackage p = new RMPackage();
		p.prepare(RMPackage.ID_FILE_RESP, 4 + 4 + 8);
		p.writeInteger(id);
		p.writeInteger(state);
		p.writeLong(length);
		send(p);
	}

	/** The next file event, waiting up to timeoutMs; null when none. */
	public String nextFileEvent(long timeoutMs) throws InterruptedException
	{
		return mFileEvents.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}
}
