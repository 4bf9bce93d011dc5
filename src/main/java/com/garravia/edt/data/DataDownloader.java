/*
 * Sends multipart POST requests to the selected school's server and returns the reply parsed by
 * DataParser. Each public download method builds a fresh entity with its own request fields.
 * download then adds the device ID and current time, checks connectivity and hands off to
 * downloadData, which posts the request, gunzips an encoded reply and reads it. Network failures
 * surface as NetException and parse failures as ParseException. SERVER_URL is shared static state
 * that onSchoolSchanged must set before any request.
 */
package com.garravia.edt.data;

import android.util.SparseArray;

import com.garravia.edt.Settings;
import com.garravia.edt.GarraVia;
import com.garravia.edt.exception.ConnectionException;
import com.garravia.edt.exception.NetException;
import com.garravia.edt.exception.ParseException;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class DataDownloader {

	private static final String TAG = DataDownloader.class.getSimpleName();

	/**
	 * Prefixed to the device ID and MD5-hashed into the User-Agent header in downloadData.
	 */
	private static final String SALT = "SALT_PLACEHOLDER";

	/**
	 * Null until onSchoolSchanged runs; every request posts to this URL.
	 */
	private static String SERVER_URL = null;

	/**
	 * Call before the first download and whenever the selected school changes, so later requests
	 * reach that school's server.
	 */
	public static void onSchoolSchanged() {
		SERVER_URL = GarraVia.schools.get(Settings.getSelectedSchool()).url;
	}

	public static SparseArray<Object> downloadSchool() throws Exception {
		MultipartEntity entity = getNewEntity();
		entity.addPart("getSchool", new StringBody(""));
		entity.addPart("deviceName", new StringBody(Util.getDeviceName()));
		entity.addPart("version", new StringBody(String.valueOf(Util.getVersion())));
		entity.addPart("androidVersion", new StringBody(String.valueOf(Util.getAndroidVersion())));
		return download(entity);
	}

	public static SparseArray<Object> downloadFac(int compID) throws Exception {
		MultipartEntity entity = getNewEntity();
		entity.addPart("getComp", new StringBody(String.valueOf(compID)));
		return download(entity);
	}

	public static SparseArray<Object> downloadFac(int compID, long key) throws Exception {
		MultipartEntity entity = getNewEntity();
		entity.addPart("getComp", new StringBody(String.valueOf(compID)));
		entity.addPart("compKey", new StringBody(String.valueOf(key)));
		return download(entity);
	}

	/**
	 * Sends one bdd part per dbTimes entry, named by list index, and sends a zero entry as empty.
	 * For dbTimes [120, 0] the parts are bdd0=120 and an empty bdd1; a null list sends no bdd
	 * parts.
	 */
	public static SparseArray<Object> downloadGroup(int groupID, List<Long> dbTimes) throws Exception {
		MultipartEntity entity = getNewEntity();
		entity.addPart("getGroup", new StringBody(String.valueOf(groupID)));
		if(dbTimes != null) {
			for(int i = 0; i < dbTimes.size(); i++) {
				if(dbTimes.get(i) != 0) {
					entity.addPart("bdd" + i, new StringBody(String.valueOf(dbTimes.get(i))));
				}
				else {
					entity.addPart("bdd" + i, new StringBody(""));
				}
			}
		}
		return download(entity);
	}

	public static SparseArray<Object> downloadWeek(int groupID, int yearID, int weekID) throws Exception {
		MultipartEntity entity = getNewEntity();
		entity.addPart("getWeek", new StringBody(String.valueOf(groupID)));
		entity.addPart("year", new StringBody(String.valueOf(yearID)));
		entity.addPart("week", new StringBody(String.valueOf(weekID)));
		return download(entity);
	}


	/**
	 * Appends deviceID and time to the given entity, so each entity should pass through here once;
	 * a repeat call adds those parts again.
	 */
	public static SparseArray<Object> download(MultipartEntity entity) throws Exception {
		// Fails with ConnectionException before any request is built when there is no connection.
		if(!Util.isConnected()) {
			throw new ConnectionException();
		}

		entity.addPart("deviceID", new StringBody(Util.getID()));
		entity.addPart("time", new StringBody(String.valueOf(Time.get())));

		String data = downloadData(entity);

		// Any parse error, including a missing JSON field, is rethrown as ParseException with the
		// original stack trace copied over.
		try {
			return DataParser.parseData(data);
		} catch(Exception e) {
			ParseException newE = new ParseException();
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}

	/**
	 * Returns only the first line of the response body, so the server must send its whole JSON
	 * reply on one line.
	 */
	private static String downloadData(MultipartEntity entity) throws Exception{
		Log.log(TAG, "Téléchargement...");
		BufferedReader in;
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(SERVER_URL);
		HttpEntity responseEntity;

		httpPost.setHeader("User-Agent", Util.md5(SALT + Util.getID()));
		httpPost.setHeader("Accept-Encoding", "gzip");

		try {
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// Any Content-Encoding header is taken to mean gzip, the only encoding requested
			// above.
			if(response.containsHeader("Content-Encoding")) {
				Log.log(TAG, "Données compressées");
				responseEntity = new GzipDecompressingEntity(response.getEntity());
			} else {
				responseEntity = response.getEntity();
			}

			in = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));

			String data = in.readLine();
			Log.log(TAG, "Data : " + data);

			return data;
		} catch (Exception e) {
			NetException newE = new NetException();
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			// Closes the connection and its response stream
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Every request body built here uses browser-compatible multipart mode.
	 */
	private static MultipartEntity getNewEntity() {
		return new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	}

	/**
	 * Exposes the wrapped entity's body through a GZIPInputStream, so readers get decompressed
	 * bytes.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}
        
		@Override
        public InputStream getContent()
                throws IOException, IllegalStateException {

            // Each call opens a new decompressing stream over the wrapped content.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
	}
}
