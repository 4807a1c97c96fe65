// STAND-IN for the maker's app server of push messages, which can't be had; see below.
package com.galvalia.screenshare.gcm.stub;

import com.nortetia.screensharesuite.stub.UpdateServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the maker's app server of push messages, which can't be had. It is not part of
 * the program. It listens on 127.0.0.1 only, at any path ending in /web (the program asks
 * /gcm-test/web in debug builds, /gcm/web else), and answers com.galvalia.screenshare.gcm.ServerUtilities:
 * - GET ?command=Register&pkg=<package>&regId=<id> records the registration id for the package;
 *   with &unregister=true it takes it off (404 when the package doesn't hold it);
 * - GET ?command=Response&pkg=<package>&regId=<id>&msgId=<id>&answer=<ok|cancel> records the
 *   user's answer to a message (403 from an id that isn't registered).
 * Success is HTTP 200 with the body OK; a missing parameter, an unknown command or answer is 400.
 *
 * Run, once the tests are built: java -cp target/test-classes com.galvalia.screenshare.gcm.stub.AppServer
 * [port] (default 18096, the port of src/main/resources/.../gcm/gcm_server.properties). A test
 * starts it with new AppServer(0).start() and points CommonUtilities.SERVER_ADDRESS at
 * getAddress() before the program starts.
 */
public class AppServer
{
	public static final int DEFAULT_PORT = 18096;

	private final HttpServer server;
	private final Map<String, Set<String>> registrations = new HashMap<String, Set<String>>();
	private final List<String> responses = new ArrayList<String>();

	public AppServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
	}

	public AppServer start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The address to put in gcm_server, e.g. http://127.0.0.1:18096. */
	public String getAddress()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The registration ids that the package holds, in the order they came. */
	public synchronized Set<String> getRegistrations(String pkg)
	{
		Set<String> ids = registrations.get(pkg);
		return ids == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(ids);
	}

	/** The answers to messages, each "<package> <regId> <msgId> <answer>", in the order they came. */
	public synchronized List<String> getResponses()
	{
		return new ArrayList<String>(responses);
	}

	private synchronized int handle(Map<String, String> query)
	{
		String command = query.get("command");
		String pkg = query.get("pkg");
		String regId = query.get("regId");
		if (pkg == null || pkg.isEmpty() || regId == null || regId.isEmpty())
		{
			return 400;
		}
		Set<String> ids = registrations.get(pkg);
		if ("Register".equals(command) && "true".equals(query.get("unregister")))
		{
			return ids != null && ids.remove(regId) ? 200 : 404;
		}
		if ("Register".equals(command))
		{
			if (ids == null)
			{
				ids = new LinkedHashSet<String>();
				registrations.put(pkg, ids);
			}
			ids.add(regId);
			return 200;
		}
		String answer = query.get("answer");
		if (!"Response".equals(command) || query.get("msgId") == null || !("ok".equals(answer) || "cancel".equals(answer)))
		{
			return 400;
		}
		if (ids == null || !ids.contains(regId))
		{
			return 403;
		}
		responses.add(pkg + " " + regId + " " + query.get("msgId") + " " + answer);
		return 200;
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		int status = 404;
		if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/web"))
		{
			status = handle(UpdateServer.parseQuery(exchange.getRequestURI().getRawQuery()));
		}
		byte[] body = (status == 200 ? "OK" : "HTTP " + status).getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		AppServer s = new AppServer(port).start();
		System.out.println("App server stand-in for push messages on " + s.getAddress());
	}
}
