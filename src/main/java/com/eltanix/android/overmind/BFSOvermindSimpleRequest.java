/*
 * Builds one signed POST to the game service and checks the signed reply. The constructor fixes
 * the target URL. setParameters must run next: it encodes the parameters, creates the nonce and
 * SHA-1 signature kept in m_nonce and m_signature, and sets the request body. synchronousRequest
 * then posts the body and rejects non-200 replies and nonzero error codes. It accepts the JSON
 * only if its sig equals SHA-1 of the stored signature followed by the nonce plus one.
 */
package com.eltanix.android.overmind;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;
import com.eltanix.android.util.Base64DecoderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BFSOvermindSimpleRequest
{
	// ------------------------------------------//
	// "Static" private member
	// ------------------------------------------//

	private static final String THE_OVERMIND = "https://game-service.example";


	// ------------------------------------------//
	// "Private" member
	// ------------------------------------------//

	private HttpPost m_post = null;
	/**
	 * Time-plus-random value sent as N; synchronousRequest raises it by one to derive the expected
	 * reply hash.
	 */
	private long m_nonce = 0;
	/**
	 * Raw SHA-1 over the nonce text and payload, reused as the prefix of the reply hash check.
	 */
	private byte[] m_signature = null;


	// ------------------------------------------//
	// Public methods
	// ------------------------------------------//

	/**
	 * The constructor.
	 * 
	 * @param endpoint The URI endpoint of this Overmind request.
	 */
	public BFSOvermindSimpleRequest(String endpoint)
	{
		// TODO: Should probably do something if null is passed in
		// The system property "overmind.url" points the requests at another game service.
		m_post = new HttpPost(System.getProperty("overmind.url", THE_OVERMIND) + endpoint);
	}

	/**
	 * Encode the given parameter-value pairs for passing to a specific
	 * Overmind request endpoint.
	 * 
	 * @param parameters The parameters to encode as a <code>Map</code>
	 * of two <code>String</code>s per key-value pair.
	 */
	public void setParameters(Map<String, String> parameters)
	{
		try
		{
			StringBuilder payload = new StringBuilder();
			Set<String> keys = parameters.keySet();
			int count = 0;
			// Joins pairs as key=value separated by '&' in the map's iteration order, so {a=1,
			// b=2} gives "a=1&b=2". Values go in unescaped, and a null value appends the text
			// "null". An empty map leaves the payload empty, so the signature covers the nonce
			// alone.
			for (String key : keys)
			{
				if (count > 0)
				{
					payload.append('&');
				}

				payload.append(key);
				payload.append('=');
				payload.append(parameters.get(key));
				++count;
			}

			byte[] payloadBytes = payload.toString().getBytes("UTF-8");

			// Grab the current time in seconds and add a random Int for uniqueness
			long seconds = System.currentTimeMillis() / 1000;
			// The mask reads the signed int as unsigned 32 bits. nextInt() = -1 becomes
			// 4294967295, instead of a -1 whose sign extension would overwrite the seconds in the
			// upper half.
			long random = new SecureRandom().nextInt() & 0xFFFFFFFFL;
			// Seconds fill the high 32 bits and the random value the low 32: seconds 5 with random
			// 7 gives 5·2^32 + 7 = 21474836487. Math.abs returns the magnitude when the shifted
			// seconds set the sign bit.
			m_nonce = Math.abs((seconds << 32) | random);
			
			String nonceString = Long.toString(m_nonce);
			byte[] nonceBytes = nonceString.getBytes("UTF-8");
			// The signature hashes the decimal nonce text first, then the payload bytes.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(nonceBytes);
			md.update(payloadBytes);
			m_signature = md.digest();

			String base64Payload = Base64.encode(payloadBytes);
			String base64Signature = Base64.encode(m_signature);

			// The body carries the Base64 signature as H, the Base64 payload as P and the plain
			// decimal nonce as N, sent as UTF-8 bytes.
			StringBuffer actualBody = new StringBuffer();
			actualBody.append("H=");
			actualBody.append(base64Signature);
			actualBody.append('&');
			actualBody.append("P=");
			actualBody.append(base64Payload);
			actualBody.append('&');
			actualBody.append("N=");
			actualBody.append(nonceString);
			String bodyString = actualBody.toString();
			byte[] actualBodyBytes = bodyString.getBytes("UTF-8");

			m_post.setEntity(new ByteArrayEntity(actualBodyBytes));
		}
		catch (NoSuchAlgorithmException|UnsupportedEncodingException e)
		{
			BFSDebug.e("jengine", "BFSOvermindSimpleRequest.setParameters()");
			// TODO: Do something sensible here...
		}
	}

	/**
	 * Perform the Overmind request synchronously.
	 * 
	 * @return The deserialized <code>JSONObject</code> from the Overmind return value.
	 * 
	 * @throws BFSOvermindNetworkException
	 * @throws BFSOvermindServerException
	 * @throws BFSOvermindSecurityException
	 */
	public JSONObject synchronousRequest() throws BFSOvermindNetworkException, BFSOvermindServerException, BFSOvermindSecurityException
	{
		JSONObject retVal = null;
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(m_post);
			// Any status other than 200 is raised as a network failure before the body is read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				throw new BFSOvermindNetworkException("Non-200 HTTP Resonse: " + response.getStatusLine().getStatusCode());
			}

			HttpEntity entity = response.getEntity();
			// With no entity, the method returns null rather than throwing. The same happens when
			// a protocol or algorithm exception is only logged below.
			if (entity != null)
			{
				String json = EntityUtils.toString(entity);
				if (json != null)
				{
					JSONObject jo = new JSONObject(json);

					// Get the returned Error Code
					String error = jo.optString("errorcode");
					// optString gives an empty string when errorcode is absent, so only a literal
					// "0" passes and a missing code is reported as a server error too.
					if (error != null && !error.equals("0"))
					{
						String errormessage = jo.optString("errormsg");
						throw new BFSOvermindServerException("BFSOvermindSimpleRequest.synchronousRequest(): Server Error (" + error + "): " + errormessage);
					}

					// Grab the signature returned by the Overmind
					String sig = jo.optString("sig");
					byte[] sigBytes = Base64.decode(sig);

					// Increment the nonce by 1 and construct a SHA-1 hash
					m_nonce++;

					String nonceString = Long.toString(m_nonce);
					byte[] nonceBytes = nonceString.getBytes("UTF-8");
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					md.update(m_signature);
					md.update(nonceBytes);
					byte[] hashBytes = md.digest();

					// Make sure this hash equals the signature returned by the Overmind
					if (!java.security.MessageDigest.isEqual(sigBytes, hashBytes))
					{
						throw new BFSOvermindSecurityException("Integrity check failed");
					}

					retVal = jo;
				}
			}
		}
		catch (JSONException e)
		{
			BFSDebug.e("jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e);
			// Malformed JSON in the reply is reported as a server error.
			throw new BFSOvermindServerException(e.toString());
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException is an IOException, so this handler must stay ahead of the
			// IOException one; it only logs, leaving the null result.
			BFSDebug.e("jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e);
			// TODO: Do something sensible here...
		}
		catch (NoSuchAlgorithmException e)
		{
			BFSDebug.e("jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e);
			// TODO: Do something sensible here...
		}
		catch (Base64DecoderException e)
		{
			BFSDebug.e("jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e);
			// An undecodable sig counts as an integrity failure.
			throw new BFSOvermindSecurityException(e.toString());
		}
		catch (IOException ioe)
		{
			throw new BFSOvermindNetworkException(ioe.toString());
		}

		return retVal;
	}
}
