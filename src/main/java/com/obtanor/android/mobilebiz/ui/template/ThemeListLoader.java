/*
 * Loads theme-store data over HTTPS. A loader is built with the store's list or view base URL, and
 * the caller sets the list query or theme id. Each start posts format=json to the completed URL
 * and wraps the text response in a TemplateLoadResult. The base URLs are static and shared by all
 * loaders, and every constructor rebuilds them from the current server setting. postToFile sends
 * the same kind of form POST but copies the response into a file.
 */
package com.obtanor.android.mobilebiz.ui.template;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.synch.SyncFailedException;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

public class ThemeListLoader extends AsyncTaskLoader<TemplateLoadResult> {
	/**
	 * These URLs are built when the class loads, from SynchManager.serverHost, and again by each
	 * new loader from the server that the settings name then.
	 */
	public static String serverHost = SynchManager.serverHost;
	public static String themesPath = "store/themes";
	public static String listUrl = "https://" + serverHost + "/" + themesPath + "/list/";
	public static String viewUrl = "https://" + serverHost + "/" + themesPath + "/view/";
	
	private Context context;
	private String url;
	
	private String listQuery;
	private String viewId;
	
	public ThemeListLoader(Context context, String url) {
		super(context);
		this.context = context;
		boolean list = listUrl.equals(url);
		boolean view = viewUrl.equals(url);
		serverHost = SynchManager.getServerHost(context);
		listUrl = "https://" + serverHost + "/" + themesPath + "/list/";
		viewUrl = "https://" + serverHost + "/" + themesPath + "/view/";
		this.url = list ? listUrl : view ? viewUrl : url;
	}

	public void setListQuery(String listQuery) {
		this.listQuery = listQuery;
	}



	public void setViewId(String viewId) {
		this.viewId = viewId;
	}



	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Every start forces a fresh request; no earlier result is delivered instead.
		forceLoad();
	}

	@Override
	public TemplateLoadResult loadInBackground() {
		TemplateLoadResult result = new TemplateLoadResult();
		
		// The suffix is only added while url still equals a base; url keeps it afterwards, so a
		// repeat load requests the same full URL. setListQuery or setViewId must be called before
		// the first load.
		if(listUrl.equals(url)){
			url += listQuery;
		}
		if(viewUrl.equals(url)){
			url += viewId;
		}
		String postFormat = "format=json";
		
		try{
			// A blank url leaves success at its default false and body null.
			if(AppUtils.isNotBlank(url)){
				String body = postForm(context, url, postFormat);
				if(AppUtils.isBlank(body)){
					result.success = false;
				}else{
					result.success = true;
					result.body = body;
				}
				
			}
			
		} catch (SyncFailedException e) {
			e.printStackTrace();
			result.success = false;
		}catch(Exception ex){
			ex.printStackTrace();
			result.success = false;
		}		
		return result;
		
	}
	
	private String postForm(Context context, String url, String payload)
			throws SyncFailedException {
		HttpsURLConnection conn = null;
		String response = "";
		try {
			payload = AppUtils.trimOrEmpty(payload);

			conn = SynchManager.openConnection2(context, url, SynchManager.useSelfSignedCert);
			conn.setDoOutput(true);
			// Fixed-length streaming requires exactly this many bytes to be written to the request
			// body, which is why the trimmed payload is measured and written.
			conn.setFixedLengthStreamingMode(payload.getBytes().length);

			// Redirects are not followed, so a redirecting server's own response is what gets
			// read.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", "" + Integer.toString(payload.getBytes().length));
			conn.setUseCaches(false);
			
			if (payload != null) {
				DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
				wr.writeBytes(payload);
				wr.flush();
				wr.close();
			}
			response = AppUtils.readTextStream(new BufferedInputStream(conn.getInputStream()), "UTF-8");

		} catch (java.net.ConnectException e) {			
			// All four of these exceptions are IOExceptions, so their catches must stay above the
			// IOException catch; other I/O failures are only printed and leave the empty response,
			// which loadInBackground reports as failure.
			throw new SyncFailedException();//URL not found
		} catch (java.net.SocketException se) {
			throw new SyncFailedException();
		} catch (java.net.MalformedURLException me) {
			throw new SyncFailedException();
		} catch (java.net.ProtocolException pe) {
			throw new SyncFailedException();
		} catch (IOException ex) {
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return response;
	}
	
	/**
	 * Post to a url and copy output/result
	 * 
	 * @param url - target url
	 * @param payload - form encoded body
	 * @param destFile - file that receives the response
	 * @return true if the response was copied
	 * @throws SyncFailedException on connection failures
	 */
	public static boolean postToFile(Context context, String url, String payload, File destFile) throws SyncFailedException {
		HttpsURLConnection conn = null;
		try {
			payload = AppUtils.trimOrEmpty(payload);

			conn = SynchManager.openConnection2(context, url, SynchManager.useSelfSignedCert);
			conn.setDoOutput(true);
						
			conn.setFixedLengthStreamingMode(payload.getBytes().length);

			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", "" + Integer.toString(payload.getBytes().length));
			conn.setUseCaches(false);
					
			DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
			wr.writeBytes(payload);
			wr.flush();
			wr.close();

			// The response body is streamed into destFile rather than held in memory.
			boolean success = AppUtils.copyStreamToFile(new BufferedInputStream(conn.getInputStream()), destFile);
			
			return success;

		} catch (java.net.ConnectException e) {			
			throw new SyncFailedException();//URL not found
		} catch (java.net.SocketException se) {
			throw new SyncFailedException();
		} catch (java.net.MalformedURLException me) {
			throw new SyncFailedException();
		} catch (java.net.ProtocolException pe) {
			throw new SyncFailedException();
		} catch (IOException ex) {
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached only after an exception other than the four connection errors was printed.
		return false;
	}
	
}
