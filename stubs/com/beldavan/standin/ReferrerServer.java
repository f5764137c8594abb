package com.beldavan.standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.UUID;

/**
 * Stand-in for the game's referrer registration server, on this machine at the port of the
 * manifest's "referrer.url": each form post with a referrerType field is registered and answered
 * {"generateId":"…"} with a new id, and logged under the tag "ReferrerServer"; a post without it
 * gets 400.
 */
public class ReferrerServer
{
	public static final int PORT = 18089;

	private final HttpServer server;

	public ReferrerServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String referrerType = null;
				for (String field : read(exchange.getRequestBody()).split("&"))
				{
					String[] pair = field.split("=", 2);
					if (pair.length == 2 && URLDecoder.decode(pair[0], "UTF-8").equals("referrerType"))
					{
						referrerType = URLDecoder.decode(pair[1], "UTF-8");
					}
				}
				if (referrerType == null)
				{
					exchange.sendResponseHeaders(400, -1);
					exchange.close();
					return;
				}
				String generateId = UUID.randomUUID().toString();
				Log.i("ReferrerServer", "referrerType=" + referrerType + " generateId=" + generateId);
				byte[] body = ("{\"generateId\":\"" + generateId + "\"}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	public void stop()
	{
		server.stop(0);
	}
}
