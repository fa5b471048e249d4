/*
 * Builds each request URL from resource values, sends it as a blocking HTTP GET and parses the
 * body as JSON. Callers therefore run it off the UI thread and handle IOException and
 * JSONException. The named methods only fix the path and the parameter names.
 */
package com.galmerel.android.cat;

import android.content.Context;
import android.content.res.Resources;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account calls of the key server. Each answer is a JSON object with "ok" on success or
 * "failed" with a code from R.array.ks_code.
 */
final class ServerApi
{
	static JSONObject requestSmsCode(Context context, String passport) throws IOException, JSONException
	{
		return call(context, "/SendSms.aspx", "passport", passport);
	}

	static JSONObject requestBind(Context context, String passport, String deviceId, String otp, String smsCode,
			String token) throws IOException, JSONException
	{
		// token may be null, and it is then left out of the query.
		return call(context, "/Bind.aspx", "passport", passport, "sn", deviceId, "otp", otp, "sms", smsCode,
				"token", token);
	}

	static JSONObject fetchGameList(Context context, String passport) throws IOException, JSONException
	{
		return call(context, "/BindList.aspx", "passport", passport);
	}

	static JSONObject querySerialNumber(Context context, String serial) throws IOException, JSONException
	{
		return call(context, "/Accounts.aspx", "sn", serial);
	}

	static JSONObject requestUnbind(Context context, String passport, String serial, String otp, String smsCode)
			throws IOException, JSONException
	{
		return call(context, "/Unbind.aspx", "passport", passport, "sn", serial, "otp", otp, "sms", smsCode);
	}

	/**
	 * GETs the path under the server's base path with the given name/value pairs (null values are
	 * left out) and parses the answer.
	 */
	static JSONObject call(Context context, String path, String... params) throws IOException, JSONException
	{
		Resources r = context.getResources();
		StringBuilder url = new StringBuilder();
		// Only scheme and server are trimmed; the port comes from an integer resource, and the
		// base path and path are appended as they are.
		url.append(r.getString(R.string.svr_url_scheme).trim()).append("://")
				.append(r.getString(R.string.svr_url_server).trim()).append(':')
				.append(r.getInteger(R.integer.svr_url_port))
				.append(r.getString(R.string.svr_url_basepath)).append(path);
		char separator = '?';
		// i + 1 < length drops a trailing name that has no value. Example: "sn", "A 1", "otp",
		// null gives ?sn=A+1, because URLEncoder turns a space into + and the null pair is
		// skipped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null) continue;
			url.append(separator).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			// The separator becomes & only after a pair has been written, so a skipped first pair
			// never leaves ?&.
			separator = '&';
		}
		BasicHttpParams httpParams = new BasicHttpParams();
		// Only the connect timeout is set, to 3 seconds. Reading the answer has no limit here.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpResponse response = new DefaultHttpClient(httpParams).execute(new HttpGet(URI.create(url.toString())));
		// The body is parsed whatever the HTTP status, so a body that is not JSON surfaces as
		// JSONException.
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}
}
