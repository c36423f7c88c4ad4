/*
 * Stand-in for the game's server (the game service behind BFSOvermindSimpleRequest, not part of
 * this project): a small HTTP server on 127.0.0.1 for /purchases/record and /purchases/restore.
 * It checks each request's hash, keeps the recorded purchase counts per game and user in memory
 * (nothing is preloaded), gives each user a key that it keeps, and signs each answer as the
 * protocol asks: the SHA-1 of the request's hash and its nonce plus one. Each request is logged.
 */
package gameservice;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameService
{
	private static final String TAG = "stub_gameservice";

	private final HttpServer m_server;
	/** Counts by game, user and product: "gameid/userid" to product to count. */
	private final Map<String, Map<String, Integer>> m_counts = new HashMap<String, Map<String, Integer>>();
	private final Map<String, String> m_userKeys = new HashMap<String, String>();

	/** Starts the service on the given port of 127.0.0.1; 0 takes a free one. */
	public GameService(int port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/purchases/record", exchange -> answer(exchange, true));
		m_server.createContext("/purchases/restore", exchange -> answer(exchange, false));
		m_server.start();
	}

	/** The address to give the game in the system property "overmind.url". */
	public String getUrl()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean record) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply;
		try
		{
			reply = handle(body, record).toString();
		}
		catch (Exception e)
		{
			reply = "{\"errorcode\":\"1\",\"errormsg\":" + JSONObject.quote("Malformed request: " + e) + "}";
		}
		Log.i(TAG, exchange.getRequestURI().getPath() + " " + body + " -> " + reply);

		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private synchronized JSONObject handle(String body, boolean record) throws Exception
	{
		Map<String, String> fields = split(body);
		byte[] hash = Base64.getDecoder().decode(fields.get("H"));
		byte[] payload = Base64.getDecoder().decode(fields.get("P"));
		String nonce = fields.get("N");

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(nonce.getBytes(StandardCharsets.UTF_8));
		md.update(payload);
		if (!MessageDigest.isEqual(hash, md.digest()))
			return new JSONObject().put("errorcode", "2").put("errormsg", "Hash mismatch");

		Map<String, String> params = split(new String(payload, StandardCharsets.UTF_8));
		String gameid = params.get("gameid");
		String userid = params.get("userid");
		// A value the game doesn't have arrives as the text "null".
		if (gameid == null || gameid.isEmpty() || userid == null || userid.isEmpty() || userid.equals("null"))
			return new JSONObject().put("errorcode", "3").put("errormsg", "Missing gameid or userid");

		Map<String, Integer> counts = m_counts.computeIfAbsent(gameid + "/" + userid, k -> new TreeMap<String, Integer>());
		JSONObject reply = new JSONObject().put("errorcode", "0");
		if (record)
		{
			counts.merge(params.get("productid"), Integer.parseInt(params.get("productcount")), Integer::sum);
		}
		else
		{
			JSONArray products = new JSONArray();
			for (Map.Entry<String, Integer> count : counts.entrySet())
				products.put(new JSONObject().put("product", count.getKey()).put("count", count.getValue()));
			reply.put("products", products);
		}

		md.update(hash);
		md.update(Long.toString(Long.parseLong(nonce) + 1).getBytes(StandardCharsets.UTF_8));
		return reply.put("userkey", m_userKeys.computeIfAbsent(userid, k -> UUID.randomUUID().toString().substring(0, 8).toUpperCase()))
				.put("sig", Base64.getEncoder().encodeToString(md.digest()));
	}

	private static Map<String, String> split(String text)
	{
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : text.split("&"))
		{
			int equals = field.indexOf('=');
			if (equals > 0)
				fields.put(field.substring(0, equals), field.substring(equals + 1));
		}
		return fields;
	}
}
