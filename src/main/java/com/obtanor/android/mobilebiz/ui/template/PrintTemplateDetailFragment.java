/*
 * Shows a print preview of one transaction. onCreate reads the transaction id and type from the
 * arguments and queries the transaction's details. onCreateView then starts a background task that
 * reads the default template's local output HTML, and sets a default template first if none is
 * found. The task renders the transaction into that HTML, writes the result to the htmls folder of
 * the app's external storage folder, and loads the written file into the web view. The task reads
 * the fragment's cursor, type and inherited company and format settings, so it must start after
 * onCreate.
 */
package com.obtanor.android.mobilebiz.ui.template;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.ui.PrintTemplate;

import java.io.File;
import java.io.IOException;

public class PrintTemplateDetailFragment extends BaseFormFragment {
	private long transactionId;
	private String transactionType;
	/**
	 * Details of the transaction named by tnxid; stays null when the arguments carry no id, which
	 * is why the preview task only starts for an id above zero.
	 */
	private Cursor transactionCursor;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getArguments();
        // getArguments() is used without a null check, so the fragment must always be created with
        // an arguments bundle.
        if(extras.containsKey("tnxid")){
        	transactionId = extras.getLong("tnxid");
        	transactionCursor = dataManager.queryTransactionDetails(transactionId);
        }
        if(extras.containsKey("tnxtype")){
        	transactionType = extras.getString("tnxtype");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_customize_print_tpl_detail, container, false);
    	if(transactionId > 0){
    		PrintDetailTask printTask = new PrintDetailTask(view);
			printTask.execute();
    	}
    	return view;
    }
    
    /**
	 * Background task that renders the print preview into the web view
	 */
	public class PrintDetailTask extends AsyncTask<Void, String, File> {

		private WebView webView;

		public PrintDetailTask(View view){
			// The inflated layout root is cast directly, so the layout's root view must be a
			// WebView.
			webView = (WebView)view;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected File doInBackground(Void... params) {
			boolean storageAvail = AppUtils.isExternalStorageAvailable();
			if(!storageAvail){
				publishProgress(getString(R.string.msg_sdcard_not_writable));
				return null;
			}
			
			FragmentActivity act = getActivity();
			Context context = getActivity();
			
			//Check if default template exists (print type 2 reads the local output)
			String html = PrintTemplateHelper.readOutputHtml(getActivity(), company, transactionType, 2);
			PrintTemplate printTpl = PrintTemplates.loadDefaultTemplate(act);
			// readOutputHtml returns an empty string, not null, when there is no default template
			// or no output-local.html beside it; in that case a default is set for this
			// transaction type and the file is read again.
			if(AppUtils.isBlank(html)){//Must set default and read html
				printTpl = PrintTemplates.setDefaultTemplate(act, dataManager, company, transactionType);
				html = PrintTemplateHelper.readOutputHtml(getActivity(), company, transactionType, 2);
			}
			
			//Render with the default template
			String payload = PrintTemplates.renderDocument(act, dataManager, company, transactionCursor, preferences, numberFormat, html, printTpl, 2);
			
			try{
				//Application folder on external storage
				File storageDirectory = null;
				if(AppUtils.isExternalStorageAvailable()){
					storageDirectory = new File(Environment.getExternalStorageDirectory(), AppUtils.getAppFolder(context, company.getUserId()));
				}
				
				File output = new File(storageDirectory, "htmls");
				output.mkdirs();
				String tranId = AppUtils.getStringColumn(transactionCursor, "tranid");
				String tranType = AppUtils.getStringColumn(transactionCursor, "trantype");				
				//# will break the path name
				tranId = tranId.replace("#", "_").toLowerCase();
				// The requested file name is the same for every transaction; writeHtmlFile gets
				// the cleaned tranId and tranType, and the file it returns is the one shown.
				File outFile = new File(output, "customize_print_tpl.html");							
				if (!outFile.getParentFile().exists()){
					outFile.getParentFile().mkdirs();
				}
				PrintTemplates.writeReadme(company, storageDirectory);
				outFile = PrintTemplates.writeHtmlFile(company, preferences, payload, output, tranId, tranType, outFile);
			
				return outFile;
	
			}catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(File result) {
			//Read the file and show it in the web view
			if(result != null){
				// A null result, from unavailable storage or an IOException, leaves the web view
				// unchanged.
				String source = AppUtils.readFileLines(result);
				webView.loadDataWithBaseURL(null, source, "text/html",  "UTF-8", null);
			}
		}
	}
}
