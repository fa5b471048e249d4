/*
 * Runs one key request on its own thread. It builds a URI from resource-configured server settings
 * and a subclass-supplied path and query, sends up to two GET attempts, screens the first response
 * line, and hands the serial-number header to the subclass for verification. Errors are mapped to
 * localized text by closest-match lookup and sent to onError, and run always ends with
 * onExchangeDone. Subclasses supply getRequestPath, buildRequestParam and verifyResponse; aborted
 * stops retries, and cancelled can be set from another thread.
 */
package com.galmerel.android.cat;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class NetworkKeyExchanger extends Thread
{
	String server;
	String scheme;
	String basePath = "/cbsite";
	int port = 80;
	boolean encrypted;
	/**
	 * Filled lazily by getNonce and then reused for the life of this exchanger.
	 */
	private byte[] nonce = null;
	
	/**
	 * Set when the server sent an explicit error or an empty reply; once true, no retry happens
	 * and no generic failure is reported.
	 */
	protected boolean aborted = false;
	protected String pubKey;
	
	/**
	 * Volatile so that a cancel from another thread is seen by the retry loop.
	 */
	volatile boolean cancelled = false;
	
	protected String requestData;
	
	Context context;
	Resources resources;
	
	KeyExchangeCallback callback;
	
	public NetworkKeyExchanger(Context context, String requestData, KeyExchangeCallback callback)
	{
		this.context = context;
		this.resources = context.getResources();
	
		this.requestData = requestData;
		this.callback = callback;
		
		// Each setting falls back to a built-in value when its resource is blank or not positive.
		// Scheme and server are trimmed, but basePath is not.
		pubKey = this.resources.getString(R.string.svr_rsa_pubkey);
		scheme = this.resources.getString(R.string.svr_url_scheme).trim();
		if(scheme.length() == 0) scheme = "http";
		
		server = this.resources.getString(R.string.svr_url_server).trim();
		if(server.length() == 0) server = "www.keyserver.example";
		
		basePath = this.resources.getString(R.string.svr_url_basepath);
		if(basePath.length() == 0) basePath = "/cbsite";
		
		port = this.resources.getInteger(R.integer.svr_url_port);
		if(port <= 0) port = 80;

		encrypted = this.resources.getBoolean(R.bool.encrypt_network_data);
	}
	
	
	/**
	 * Displays a Toast informing the user that a key was saved
	 * @param context Arbitrary view's context
	 * @param keyId Implementation-specific id for newly saved key
	 * @param keyName The name given to the key
	 */
	public static void showKeySavedToast(Context context, long keyId, String keyName)
	{
        Resources resources = context.getResources();
        
        String msgFormat;
        String msgString;
        // A null or empty name picks the format that has no name placeholder.
        if(keyName != null && keyName.length() > 0)
        {
        	msgFormat = resources.getString(R.string.key_saved_msg_fmt_with_name);
        	msgString = String.format(msgFormat, keyId, keyName);
        }
        else
        {
        	msgFormat = resources.getString(R.string.key_saved_msg_fmt_no_name);
        	msgString = String.format(msgFormat, keyId);
        }
        
        // Create the toast
        Toast toast = Toast.makeText(context, msgString, Toast.LENGTH_LONG);

	    toast.show();
	}
	
	/**
	 * Get the specific path (URL without server) used by a particular key exchange implementation.
	 * @return String path of the request
	 */
	protected abstract String getRequestPath();
	
	
	protected void reportError(String exchangeErrorMsg)
	{
		String[] serverMsgArray = resources.getStringArray(R.array.service_msg_array);
		String[] displayMsgArray = resources.getStringArray(R.array.display_msg_array);
		// The raw server text is fuzzy-matched to a known server message, and the display text at
		// the same index in the parallel array is shown. A match equal to "-1" gives the
		// unrecognized-message text instead.
		String closestMatch = EditDistance.closestMatch(exchangeErrorMsg, serverMsgArray);
		
		String displayMessage = "-1".equals(closestMatch)
				? resources.getString(R.string.unrecognized_msg)		
				: displayMsgArray[Arrays.asList(serverMsgArray).indexOf(closestMatch)];

		callback.onError(displayMessage);
	}
	
	protected void deliverKey(String deviceId, byte[] secret)
	{
		callback.onKeyReceived(deviceId, secret);
	}
	
	
	/**
	 * Checks authenticity of the response, by a method specific to the implementation.
	 * @return true if response appears authentic; false otherwise
	 */
	protected abstract boolean verifyResponse(String response, String serialNum);
	
	
	/**
	 * Sends the key request to the server and receives response.
	 * @return true if key was retrieved; false otherwise
	 * @throws IOException if the request cannot be sent or the response cannot be closed
	 */
	protected boolean fetchKey(HttpClient httpClient, URI keyFetchUri) throws IOException
	{
		BufferedReader rd = null;
		HttpGet httpGet = new HttpGet(keyFetchUri);
		String serialNum = null;
		String response = null;
		
		HttpResponse httpResponse = httpClient.execute(httpGet);
		try {
			// Only the first line of the body is read and trimmed; a body with no lines throws at
			// trim and is caught below as unreadable.
			rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			response = rd.readLine().trim();
			boolean isValidSecret = checkResponse(response);
			// A valid line must come with an sn header; a missing header throws and is caught as
			// an unreadable response.
			if(isValidSecret)
				serialNum = httpResponse.getHeaders("sn")[0].getValue();
			else
			{
				if(aborted)
					Log.e("NetworkKeyExchanger", "server gave error response: " + response);
				else
					Log.w("NetworkKeyExchanger", "got error response: " + response);
				return false;
			}
		} catch(Throwable t) {
			// unreadable or incomplete response
			Log.w("NetworkKeyExchanger", "cannot read the response.", t);
			return false;
		} finally {
			// This close runs on every path, including the early false returns, and a close
			// failure propagates as IOException.
			if(rd != null) rd.close();
		}
		// serialNum is set only on the valid path, so verifyResponse runs only after checkResponse
		// has passed.
		return (serialNum != null) ? verifyResponse(response, serialNum) : false;
	}
	
	/**
	 * Obtains the properly URL-encoded representation of the request
	 * parameters for fetching a secret from the server.
	 */
	protected abstract String buildRequestParam();
	
	
	/**
	 * Builds the URL to query for a secret.
	 * @throws URISyntaxException if the request data cannot be encoded into a URI
	 */
	protected URI buildUri(String path, String requestData) throws URISyntaxException
	{
		// The multi-argument URI constructor quotes illegal characters in the path and query. With
		// basePath "/cbsite", a path of "/get" becomes "/cbsite/get" on the configured port.
		return new URI(this.scheme, null, this.server, this.port, basePath+path, requestData, null);
	}
	

	
	protected boolean checkResponse(String response)
	{
		// An empty reply, or one starting with "error:" in any letter case, is reported and sets
		// aborted. A reply starting with "<" is rejected silently and leaves a retry open.
		if(response.length() == 0 || response == null)
		{
			aborted = true;
			reportError("error:bad response");
			return false;
		}
		else if(response.startsWith("<"))
			return false;
		else if(response.toLowerCase().startsWith("error:"))
		{
			aborted = true;
			reportError(response);
			return false;
		}
		
		return true;
	}
	
	protected void exchangeKey()
	{
		try
		{
			String requestParam = this.buildRequestParam();
			URI keyFetchUri = buildUri(getRequestPath(), requestParam);
			
			// Attempt the key request up to twice
			boolean retrieved = false;
			
			BasicHttpParams httpParams = new BasicHttpParams();
	        // Connection timeout of 3000 ms; the same client serves both attempts.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			
			Log.d("NetworkKeyExchanger", "uri ---->" + keyFetchUri.toString());
			// A false result retries once unless the server aborted or cancel was requested.
			// Success returns before the failure report below.
			for(int i = 0; i < 2; i++)
			{
				retrieved = fetchKey(httpClient, keyFetchUri);
				if(retrieved)
				{
					Log.v("NetworkKeyExchanger", "net get/put key successfully.");
					return;
				}
				else if(aborted) break;
				else if(this.isCancelled()) break;		
			}
		} catch(IOException e) {
			// I/O and URI errors leave aborted false, so they fall through to the generic failure
			// report.
			Log.w("NetworkKeyExchanger", "cannot get/put key from server.", e);
		} catch (URISyntaxException e) {
			Log.e("NetworkKeyExchanger", "cannot get/put key from server.", e);
		}
		
		if(aborted)
			return; // the server's own error was reported already
		// Report the failure
		reportError("error:fail get key");
		Log.v("NetworkKeyExchanger", "failed to get/put key.");
	}
	
	
	/**
	 * Requests cancellation of the exchange.
	 */
	public void cancel()
	{
		this.cancelled = true;
	}
	
	/**
	 * Returns true if the process was cancelled.
	 */
	protected boolean isCancelled()
	{
		return this.cancelled;
	}
	
	
	/**
	 * Returns the nonce, created on first use - null if the network is unencrypted.
	 */
	byte[] getNonce()
	{
		// Nonce should be generated only if data is encrypted
		if(!encrypted) return null;
		
		// Check if a nonce has already been generated
		// if so, reuse; otherwise create it.
		if(nonce == null)
		{
			nonce = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(nonce);
		}
		return nonce;
	}

	
	/**
	 * Notifies listeners that the key exchange has completed
	 */
	protected void notifyDone()
	{
		this.callback.onExchangeDone();
	}
	
	/**
	 * Executes the key exchange and notifies that it is done
	 */
	@Override
	public final void run()
	{
		// notifyDone follows exchangeKey on every outcome, so onExchangeDone always comes after
		// any onError raised during the exchange.
		this.exchangeKey();		
		this.notifyDone();
	}
}
