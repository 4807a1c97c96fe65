// Stand-in for the tablet (the client install of this program) in the service's tests; see below.
package com.galvalia.screenshare.tabletpeer;

import com.galvalia.screenshare.service.synchronize.RMConnection;
import com.galvalia.screenshare.service.synchronize.RMPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
 * RMConnection.receivePackageFromStream). It never listens on a TCP port.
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

	/** Listens for the phone's answers on the client search port, on 127.0.0.1 only. */
	public void openSearch(int clientPort) throws IOException
	{
		mSearchSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", clientPort));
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
		DatagramSocket ds = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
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
}
