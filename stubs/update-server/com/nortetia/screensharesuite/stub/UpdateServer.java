package com.nortetia.screensharesuite.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the maker's update server, which can't be had. It is not part of the program.
 * It listens on 127.0.0.1 only and answers the launcher's daily update check
 * (com.nortetia.screensharesuite.SpringServerAgent.sendCheckVersion):
 * GET /update?command=update&...&pkg=<package>&version_code=<n> is answered with
 * {"result":true,"content":"market://details?id=<package>"} when n is below the latest version
 * code this server is given, else {"result":false,"content":""}. Another command, or a missing
 * or non-numeric version code, gets HTTP 400.
 *
 * Run: java stubs/update-server/com/nortetia/screensharesuite/stub/UpdateServer.java [port [latestVersionCode]]
 * (defaults 18095, the port of src/main/resources/.../update_server.properties, and 600, the
 * manifest's versionCode). A test starts it with new UpdateServer(0, latest).start() and points
 * SpringServerAgent.SERVER_URL at getUrl().
 */
public class UpdateServer
{
	public static final int DEFAULT_PORT = 18095;
	public static final int DEFAULT_LATEST_VERSION_CODE = 600;

	private final HttpServer server;
	private final int latestVersionCode;

	public UpdateServer(int port, int latestVersionCode) throws IOException
	{
		this.latestVersionCode = latestVersionCode;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/update", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
	}

	public UpdateServer start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The address to put in update_server_url, e.g. http://127.0.0.1:18095/update.
	 */
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		int versionCode = -1;
		try
		{
			versionCode = Integer.parseInt(query.get("version_code"));
		}
		catch (NumberFormatException e)
		{
		}

		if (!"GET".equals(exchange.getRequestMethod()) || !"update".equals(query.get("command")) || versionCode < 0)
		{
			status = 400;
			body = "{\"result\":false,\"content\":\"bad request\"}";
		}
		else if (versionCode < latestVersionCode)
		{
			String pkg = query.get("pkg") == null ? "" : query.get("pkg");
			body = "{\"result\":true,\"content\":\"market://details?id=" + jsonEscape(pkg) + "\"}";
		}
		else
		{
			body = "{\"result\":false,\"content\":\"\"}";
		}

		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The parameters of a URL query, decoded (also used by stubs/push-server). */
	public static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException
	{
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery == null)
		{
			return map;
		}
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String jsonEscape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				sb.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		int latest = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_LATEST_VERSION_CODE;
		UpdateServer s = new UpdateServer(port, latest).start();
		System.out.println("Update server stand-in on " + s.getUrl() + ", latest version code " + latest);
	}
}
