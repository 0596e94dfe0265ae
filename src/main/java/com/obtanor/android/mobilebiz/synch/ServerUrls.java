/*
 * Builds HTTPS endpoints for PDF documents from SynchManager's serverHost and appPath. Each method
 * appends a different suffix under /doc/pdf/.
 */
package com.obtanor.android.mobilebiz.synch;

public class ServerUrls {

	public static String getPayPdfUrl()
	{
		return "https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/doc/pdf/pay";
	}
	
	public static String getStatementPdfUrl()
	{
		return "https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/doc/pdf/stmt";
	}

	public static String getTransactionPdfUrl()
	{
		return "https://" + SynchManager.serverHost + "/" + SynchManager.appPath + "/doc/pdf/tnx";
	}

}
