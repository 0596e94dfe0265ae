/*
 * Lists the print templates stored as one folder per template under the print styles directory,
 * shows them in a grid and runs per-template and bulk actions on them. An AsyncTaskLoader fills
 * the grid through collectTemplates, onLoadFinished and TemplateAdapter. Each context-menu action
 * first stores the tapped position in selectedIndex and then calls showDialog; onCreateDialog
 * builds the dialog from the template at that index, and the confirm button calls the matching
 * action method. Slow work runs on plain threads or AsyncTasks. Progress and UI updates go back
 * through the main-thread handler. Most actions end with loadTemplates or a call to
 * AppUtils.openPrintSetupTemplates.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.errors.ParseException2;
import com.obtanor.android.mobilebiz.errors.SyncException;
import com.obtanor.android.mobilebiz.errors.ValidationException;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncFailedException;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.template.PrintTemplateHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LoaderCallbacks type argument ties the loader built in onCreateLoader to onLoadFinished,
 * which receives the scanned, sorted template list.
 */
@SuppressWarnings("unchecked")
public class PrintSetupTemplatesActivity extends BaseActivity_ implements LoaderManager.LoaderCallbacks<ArrayList<PrintTemplate>> {

	/**
	 * Request code matched in onActivityResult. A RESULT_OK reply whose "success" extra is true
	 * deletes the selected template's local folder. A false extra shows the failure toast instead.
	 */
	private static final int RESULT_DELETE_TEMPLATE = 1;

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog. The ids for copy,
	 * make-default, rename, delete, cloud delete, cannot-delete and single upload read the
	 * template at selectedIndex when they are built.
	 */
	private static final int DIALOG_MAKEDEFAULT = 1;
	private static final int DIALOG_COPY = 2;
	private static final int DIALOG_DELETE = 3;
	private static final int DIALOG_PROGRESS = 4;
	private static final int DIALOG_REPLACE_ALL_TEMPLATES = 5;
	private static final int DIALOG_RELOAD_DEFAULT_TEMPLATES = 6;
	private static final int DIALOG_DOWNLOAD_LATEST_TEMPLATES = 7;
	private static final int DIALOG_RENAME = 8;
	private static final int DIALOG_CANNOT_DELETE = 9;
	private static final int DIALOG_UPLOAD_TEMPLATES = 10;
	private static final int DIALOG_CONFIRM_DELETE_ON_CLOUD = 11;
    private static final int DIALOG_UPLOAD_TEMPLATE = 12;

    private GridView gridView;
	/**
	 * Position in the current adapter's template list that the pending dialog acts on. It is saved
	 * under "selectedTemplateIndex" and restored in onCreate, so a dialog rebuilt after recreation
	 * targets the same position.
	 */
	private int selectedIndex;
	/**
	 * onCreate replaces this with a Handler made on the main thread. Every post through it
	 * therefore runs on the UI thread, which is what the worker threads rely on for progress
	 * dialogs, toasts and reloads.
	 */
	Handler handler = new Handler();


	protected void showDownloadLatestDialog() {
		showDialog(DIALOG_DOWNLOAD_LATEST_TEMPLATES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result is first forwarded to the inherited dialog field when it is set, whatever the
		// request code.
		if (dialog != null) dialog.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESULT_DELETE_TEMPLATE) {
			if (resultCode == RESULT_OK) {
				// A result with no data Intent is ignored without any toast.
				if (data != null) {
					boolean isSuccess = data.getBooleanExtra("success", false);
					if (isSuccess) {
						deleteSelectedOnUi();
					} else {
						AppUtils.showToast(this, getString(R.string.templates_delete_fail));
					}
				}
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the grid position of the long-pressed item. Every case except view
		// copies it into selectedIndex before showDialog, because onCreateDialog reads the
		// template from that index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		switch(item.getItemId()) {
		case R.id.menu_copy: {
			this.selectedIndex = info.position;
			showDialog(DIALOG_COPY);
			return true;
		}

		case R.id.menu_delete: {
			this.selectedIndex = info.position;
			PrintTemplate pt = adapter.templates.get(this.selectedIndex);
			// A template for which the session reports hasCompanyTemplate cannot be deleted. The
			// cannot-delete notice is shown instead of the confirmation.
			boolean isUsed = session.hasCompanyTemplate(pt.id);
			if (!isUsed) {
				showDialog(DIALOG_DELETE);
			} else {
				showDialog(DIALOG_CANNOT_DELETE);
			}
			return true;
		}

        case R.id.menu_delete_on_cloud: {
            this.selectedIndex = info.position;
            PrintTemplate pt = adapter.templates.get(this.selectedIndex);
            // The cloud delete applies the same in-use check as the local delete.
            boolean isUsed = session.hasCompanyTemplate(pt.id);
            if (!isUsed) {
                showDialog(DIALOG_CONFIRM_DELETE_ON_CLOUD);
            } else {
                showDialog(DIALOG_CANNOT_DELETE);
            }
            return true;
        }

        case R.id.menu_make_as_default: {
			this.selectedIndex = info.position;
			showDialog(DIALOG_MAKEDEFAULT);
			return true;
		}

		case R.id.menu_rename: {
			this.selectedIndex = info.position;
			showDialog(DIALOG_RENAME);
			return true;
		}

		case R.id.menu_upload: {
			this.selectedIndex = info.position;
            showDialog(DIALOG_UPLOAD_TEMPLATE);
			return true;
		}

        case R.id.menu_view: {
			// Viewing opens the template file straight away, so selectedIndex is left unchanged.
			AppUtils.openTemplate(this, adapter.templates.get(info.position).templateFile);
			return true;
		}

		default: {
			return super.onContextItemSelected(item);

		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);

		// Only the default device may use this screen. Any other device gets a toast, and the
		// activity finishes before any views or loaders are set up.
		if (SyncDeviceMatcher.isDefaultDevice(this) == false) {
			AppUtils.showToast(this, getString(R.string.not_authorized_message));
			finish();
			return;
		}


        // requestWindowFeature must run before setContentView, or the framework throws. It enables
        // the title-bar spinner that onCreateLoader and onLoadFinished switch on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        setTitle(R.string.title_print_templates);

        // Restores the index written by onSaveInstanceState, so dialogs recreated by the framework
        // point at the same template.
        if (savedInstanceState != null) {
			this.selectedIndex = savedInstanceState.getInt("selectedTemplateIndex");
		}

		setContentView(R.layout.activity_printsetup);

		this.handler = new Handler();

		gridView = (GridView) findViewById(android.R.id.list);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A plain tap opens the template without touching selectedIndex.
				viewTemplate(position);
			}
		});

		// Long presses on grid items now open the menu built in onCreateContextMenu.
		registerForContextMenu(gridView);
		loadTemplates();
	}

	private void viewTemplate(int position) {
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		AppUtils.openTemplate(this, adapter.templates.get(position).templateFile);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.actions_hdr);
		// The menu item ids inflated here are the ones handled in onContextItemSelected.
		getMenuInflater().inflate(R.menu.ctx_list_templates, menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		// The per-template cases below need the loader to have set this adapter already, and need
		// selectedIndex to be a valid position in its list.
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		switch (id) {


        case DIALOG_CONFIRM_DELETE_ON_CLOUD: {
            PrintTemplate pt = adapter.templates.get(this.selectedIndex);
            // The confirmation text is formatted with the template's display name.
            String msg = getString(R.string.templates_dialog_confirm_delete_on_cloud_message, pt.name);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.templates_dialog_confirm_delete)
                    .setMessage(msg)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    deleteFromCloud();
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            }).create();
        }

		case DIALOG_MAKEDEFAULT: {
			// The choices are the record-type labels the template can be applied to. The chosen
			// label goes to applyTemplateToSelected, which turns it into a record type code.
			final String[] items = adapter.templates.get(this.selectedIndex).getApplyToTypes(this);

			return new AlertDialog.Builder(this)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String item = items[which];
					applyTemplateToSelected(item);
				}
			}).setTitle(R.string.templates_dialog_choose_applyto)
			.create();
		}

		case DIALOG_COPY: {
			final PrintTemplate template = adapter.templates.get(this.selectedIndex);
			final View view  = factory.inflate(R.layout.dialog_simple_textform, null);
			((TextView) view.findViewById(R.id.text1)).setText(template.name + " Copy");
			return new AlertDialog.Builder(this)
			.setTitle(R.string.templates_dialog_copy_getname)
			.setView(view)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Reads the text at click time from the same inflated view, so it picks up
					// whatever the user typed.
					EditText edit = (EditText) view.findViewById(R.id.text1);
					String title = edit.getText().toString();
					copySelectedTemplateAsync(title);
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			}).create();
		}

		case DIALOG_RENAME: {
			final PrintTemplate template = adapter.templates.get(this.selectedIndex);
			final View view  = factory.inflate(R.layout.dialog_simple_textform, null);
			((TextView) view.findViewById(R.id.text1)).setText(template.name);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.templates_dialog_copy_getname)
			.setView(view)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					EditText edit = (EditText) view.findViewById(R.id.text1);
					String title = edit.getText().toString();
					// The save is skipped when the new name matches the old one ignoring case.
					// Renaming "Invoice" to "invoice" therefore changes nothing, not even the
					// letter case.
					if (!title.equalsIgnoreCase(template.name)) {
					    renameSelectedTemplate(title);
                    }
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			}).create();
		}

		case DIALOG_DELETE: {
			PrintTemplate pt = adapter.templates.get(this.selectedIndex);
			String msg = getString(R.string.templates_dialog_confirm_delete_message, pt.name);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.templates_dialog_confirm_delete)
			.setMessage(msg)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Confirming runs the same deleteSelectedOnUi path as a successful
					// RESULT_DELETE_TEMPLATE reply.
					deleteSelectedOnUi();
				}
			})
			.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			}).create();
		}

		case DIALOG_CANNOT_DELETE: {
			PrintTemplate pt = adapter.templates.get(this.selectedIndex);
			// Only an OK button is offered; dismissing this notice changes nothing.
			String msg = getString(R.string.templates_dialog_cannot_delete, pt.name);
			return new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			}).create();
		}

		case DIALOG_REPLACE_ALL_TEMPLATES: {
			return new AlertDialog.Builder(this)
			.setTitle(R.string.template_migrate_templates_hdr)
			.setMessage(R.string.template_update_preferred_all_msg)
			.setPositiveButton(R.string.btn_continue,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					migrateAllPreferred();
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			}).create();
		}

		case DIALOG_RELOAD_DEFAULT_TEMPLATES: {
			return new AlertDialog.Builder(this)
			.setTitle(R.string.template_reload_default_hdr)
			.setMessage(R.string.template_reinstall_msg)
			.setPositiveButton(R.string.btn_continue,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					reloadDefaultTemplates();
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			}).create();
		}

		case DIALOG_DOWNLOAD_LATEST_TEMPLATES: {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.template_download_latest_msg)
					.setPositiveButton(R.string.btn_continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									downloadLatestTemplates();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

								}
							}).create();
		}

		case DIALOG_PROGRESS: {
			// This dialog is cancelable, so the back key can close it before hideProgress runs.
			// onPrepareDialog does not remove it, so the same instance is reused by every
			// showProgress call.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.please_wait_lbl));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}

		case DIALOG_UPLOAD_TEMPLATES: {
			return new AlertDialog.Builder(this)
			.setMessage(R.string.template_upload_all_with_settings_msg)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					uploadAllTemplates();
				}
			})
			.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

				}
			}).create();
		}

            case DIALOG_UPLOAD_TEMPLATE: {
                TemplateAdapter ta = (TemplateAdapter) gridView.getAdapter();
                // Fetches the adapter again, the same one as above, and reads the template named
                // in the upload prompt.
                PrintTemplate pt = ta.templates.get(this.selectedIndex);
                String msg = getString(R.string.template_upload_one_with_settings_msg, pt.name);
                return new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        uploadSelectedTemplate();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                    }
                                }).create();
            }

		}

		// Only ids not matched above reach here, because every listed case returns its own dialog.
		return super.onCreateDialog(id);
	}

	@Override
	public Loader<ArrayList<PrintTemplate>> onCreateLoader(int id, Bundle args) {
		// This runs only when initLoader finds no loader with id 0. Later reloads through
		// onContentChanged reuse the loader and do not turn the spinner on here again.
		setProgressBarIndeterminateVisibility(true);
		return new AsyncTaskLoader<ArrayList<PrintTemplate>>(this) {
				@Override
				protected void onStartLoading() {
					super.onStartLoading();
					// Each start forces a fresh scan instead of handing back an earlier result, so
					// every start reads the folders from disk.
					forceLoad();
				}
				@Override
				public ArrayList<PrintTemplate> loadInBackground() {
                    ArrayList<PrintTemplate> tmp = collectTemplates();
                    // The default print styles are installed, and the scan repeated, only when
                    // nothing was found and external storage is available.
                    if (tmp.size() == 0 && AppUtils.isExternalStorageAvailable()) {
						AppUtils.installDefaultPrintStyle(PrintSetupTemplatesActivity.this);
						tmp = collectTemplates();
					}
					return tmp;
				}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_list_templates, menu);
		return true;
	}

	public void onHeaderButtonClick(final View view) {
		// Posts the work to the handler, so the reload-defaults confirmation is shown in a later
		// main-thread message rather than inside the click callback.
		handler.post(new Runnable() {@Override
		public void run() {
			onReloadHeaderClick(view);}});
	}



	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode,event);
	}


	public void onListClick(final View view) {
		// Opens the lists menu and then finishes this screen, so back does not return here.
		AppUtils.openListsMenu(this);
		finish();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<PrintTemplate>> loader) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// The home (up) button and the cancel menu item both just finish the activity.
			case android.R.id.home: {
				finish();
				return true;
			}


			case R.id.menu_cancel: {
				finish();
				return true;
			} 
			// The upload and download menu items show a confirmation dialog first; the actual work
			// starts from that dialog's continue or yes button.
			case R.id.menu_upload_server: {
				showDialog(DIALOG_UPLOAD_TEMPLATES);
				return true;
			}
			case R.id.menu_reload_server: {
				showDownloadLatestDialog();
				return true;
			}
			case R.id.menu_store: {
				AppUtils.openThemeList(this);
				return true;
			}
			case R.id.menu_reload_sdcard: {
				showReloadDefaultDialog();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * showDialog caches each dialog by id and calls this before every show. Removing these
	 * drops the cached instance, so the next showDialog rebuilds it in onCreateDialog from the
	 * current selectedIndex. The dialog being prepared is still shown this time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
			// Dialogs not listed here (progress, replace-all, reload defaults, download latest,
			// upload all) show no per-template text, so their first built instance is kept and
			// reused.
			switch (id) {
				case DIALOG_COPY: {
					removeDialog(id);
					return;
				}

				case DIALOG_MAKEDEFAULT: {
					removeDialog(id);
					return;
				}

				case DIALOG_RENAME: {
					removeDialog(id);
					return;
				}

				case DIALOG_DELETE:
				case DIALOG_CONFIRM_DELETE_ON_CLOUD:
				case DIALOG_CANNOT_DELETE:
				case DIALOG_UPLOAD_TEMPLATE: {
					removeDialog(id);
					return;
				}
				default: break;
			}
	}

	@Override
	protected void onResume() {
        super.onResume();
        // Re-reads the company record by its current user id before rescanning, so data changed on
        // other screens is picked up on return. The company field must already be set at this
        // point.
        this.company = session.getCompany(this.company.getUserId());
        loadTemplates();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The index written here is read back in onCreate.
		outState.putInt("selectedTemplateIndex", this.selectedIndex);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on the main thread through copySelectedTemplateAsync. The posted show and dismiss of
	 * the progress dialog therefore both run only after the whole copy has finished.
	 */
	protected void copySelectedTemplate(String name) {
		showProgress();
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		// This is the adapter's own instance and is changed in place, so the in-memory list entry
		// now describes the copy rather than the original.
		PrintTemplate template = adapter.templates.get(selectedIndex);
        String newId = UUID.randomUUID().toString();
        template.id = newId;
        File file = new File(template.templatePath);
		File folder = file.getParentFile();
		// The copy folder sits next to the original and is named by the new id. For a template at
		// styles/abc/template.xml, the folder styles/abc is copied into styles/<new uuid>.
		File copyFolder = new File(folder.getParentFile(), template.id);
		if (!copyFolder.exists()) copyFolder.mkdirs();
		AppUtils.copyFileOrDirectory(folder, copyFolder);
		// All three paths are rebuilt under the copy folder, so the copy does not write into the
		// original's files.
		template.outputPath = copyFolder.getPath() + File.separator + "output.html";
		template.localOutputPath = copyFolder.getPath() + File.separator + "output-local.html";
		template.templateFile = copyFolder.getPath() + File.separator + "template.xml";
		// The description is built before the name is overwritten, so it records the source name.
		// Copying "Invoice" as "Mine" gives "Copied from Invoice".
		template.description = "Copied from " + template.name;
		template.name = name;
		template.author = SynchManager.getEmailFromCodec(this, session);
		template.email = SynchManager.getPref(this, SyncPref.EMAIL);
		// The pattern gives an abbreviated month, a two-digit day and a four-digit year, formatted
		// in the device's default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		template.lastUpdated = sdf.format(new java.util.Date());
		PrintTemplates.saveTemplate(this, template, null);
		hideProgress();
		AppUtils.openPrintSetupTemplates(this);
	}

	protected void copySelectedTemplateAsync(final String name) {
		// Posting defers the copy until the dialog's click callback has returned. It still runs on
		// the main thread, because the handler belongs to that thread.
		handler.post(new Runnable() {
			public void run() {
				copySelectedTemplate(name);
			}
		});
	}

	protected void renameSelectedTemplate(final String name) {
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		// Changes the adapter's instance in place, saves it, and then rescans so the grid and its
		// sort order reflect the new name.
		PrintTemplate template = adapter.templates.get(selectedIndex);
        template.name = name;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        template.lastUpdated = sdf.format(new java.util.Date());
        PrintTemplates.saveTemplate(this, template, null);
        loadTemplates();
	}

    @Override
    public void onLoadFinished(Loader<ArrayList<PrintTemplate>> loader, ArrayList<PrintTemplate> data) {
		setProgressBarIndeterminateVisibility(false);
        // A new adapter is built for every load. selectedIndex values are positions in the list
        // from the latest load, in the order collectTemplates produced.
        gridView.setAdapter(new TemplateAdapter(data));
    }

	private void deleteSelectedTemplate() {
		showProgress();
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		PrintTemplate pt = adapter.templates.get(this.selectedIndex);
		boolean flagSuccessDelete = false;
		File tpltFile = new File(pt.templatePath);
		// Deletes the whole folder that holds template.xml, not just the template file. The toast
		// reports whatever deleteRecursively returned.
		File folderFile = tpltFile.getParentFile();
		flagSuccessDelete = AppUtils.deleteRecursively(folderFile);
		hideProgress();
		int resId = flagSuccessDelete? R.string.templates_delete_ok : R.string.templates_delete_fail;
		AppUtils.showToast(this, getString(resId));
		AppUtils.openPrintSetupTemplates(this);
	}

	protected void deleteSelectedOnUi() {
		// Deferred through the handler so the deletion runs after the calling dialog or result
		// callback has returned.
		handler.post(new Runnable() {public void run() { deleteSelectedTemplate(); }});
	}

	protected void deleteFromCloud() {
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		PrintTemplate pt = adapter.templates.get(this.selectedIndex);
		try {
			// Builds an object holding the template's id and folder name and hands its JSON text
			// to openSynchDirect. If building the JSON throws, nothing is opened.
			JSONObject jo = new JSONObject();
			jo.put("id", pt.id);
			jo.put("folder", pt.getFolderName());
			AppUtils.openSynchDirect(this, jo.toString(), 1);
		} catch (JSONException e) {}
	}

	protected void reloadDefaultTemplates() {
		// The install runs on a new worker thread. showProgress, the posted reload-and-toast block
		// and hideProgress all queue on the main-thread handler in that order, so the reload and
		// toast come before the dismiss.
		new Thread(new Runnable() {public void run() {
			showProgress();
			AppUtils.installDefaultPrintStyle(PrintSetupTemplatesActivity.this);
			handler.post(new Runnable() {public void run() {
				loadTemplates();
				AppUtils.showToast(PrintSetupTemplatesActivity.this, getString(R.string.template_loaded_default_msg));
			}});
			hideProgress();
		}}).start();
	}

	protected void migrateAllPreferred() {
		new Thread(new Runnable() {public void run() {
			// Looper.prepare gives this worker thread its own message queue, so code on it that
			// needs a Looper for the current thread does not throw. Looper.loop then runs that
			// queue after the migration work.
			Looper.prepare();
			showProgress();
			PrintTemplates.migrateTemplates(PrintSetupTemplatesActivity.this, true);
			handler.post(new Runnable() {public void run() { 
				AppUtils.showToast(PrintSetupTemplatesActivity.this, getString(R.string.template_all_preferred_migrated_msg));
			}});
			hideProgress();
			Looper.loop();
		}}).start();	    	
	}

	protected void showReloadDefaultDialog() {
		showDialog(DIALOG_RELOAD_DEFAULT_TEMPLATES);
	}

    /**
     * initLoader with id 0 reuses the existing loader instead of creating one. onContentChanged
     * then scans the templates afresh, after any scan already under way, once the loader has
     * started (before that, the start's own scan through onStartLoading serves).
     */
    private void loadTemplates() {
        getSupportLoaderManager().initLoader(0, null, this).onContentChanged();
    }

    private void downloadLatestTemplates() {
		// Without a network connection only a toast is shown, and no download task starts.
		if (!AppUtils.isNetworkConnected(this)) {
			AppUtils.showToast(this, getString(R.string.msg_internet_connection_is_required));
			return;
		}
		new DownloadTemplatesTask().execute();
	}

	/**
	 * Can be called from any thread because it only posts to the main-thread handler. Show and
	 * dismiss requests run in the order they were posted.
	 */
	private void showProgress() {
		handler.post(showProgressRunnable);
	}

	private void hideProgress() {
		handler.post(dismissProgressRunnable);
	}

	Runnable dismissProgressRunnable = new Runnable() {
		public void run() {
			// dismissDialog needs DIALOG_PROGRESS to have been shown through showDialog at least
			// once. Posting showProgress before hideProgress on the same handler keeps that order.
			PrintSetupTemplatesActivity.this.dismissDialog(DIALOG_PROGRESS);
		}
	};

	Runnable showProgressRunnable = new Runnable() {
		public void run() {
			PrintSetupTemplatesActivity.this.showDialog(DIALOG_PROGRESS);
		}
	};

	private void onReloadHeaderClick(View view) {
		showReloadDefaultDialog();
	}

	private void applyTemplateToSelected(String item){
		TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
		PrintTemplate pick = adapter.templates.get(selectedIndex);
		// Converts the display label chosen in the make-default dialog into the record type code
		// under which the template preference is stored.
		String key = AppUtils.getRecordTypeCode(this, item);

		PrintTemplates.storeTemplatePref(this, this.preferences, pick, key);
        // Refreshes the company record and rescans, so the grid is rebuilt after the preference
        // change.
        this.company = session.getCompany(this.company.getUserId());
        loadTemplates();
	}

	private void uploadAllTemplates() {
		new UploadTemplatesTask().execute();
	}

    private void uploadSelectedTemplate() {
        TemplateAdapter adapter = (TemplateAdapter) gridView.getAdapter();
        PrintTemplate pick = adapter.templates.get(selectedIndex);
        File file = new File(pick.templatePath);
        // Uploads only the selected template's folder, the parent of template.xml. The no-argument
        // constructor leaves the path null, which makes the task upload everything instead.
        File folder = file.getParentFile();
        new UploadTemplatesTask(folder.getPath()).execute();
    }

	/**
	 * Scans each subfolder of the print styles directory for a template.xml file and parses it.
	 * Plain files, folders without template.xml and files that fail to parse are skipped. A
	 * missing directory or an unreadable listing gives an empty list, which makes the loader
	 * install the defaults.
	 */
	private ArrayList<PrintTemplate> collectTemplates() {
		ArrayList<PrintTemplate> header = new ArrayList<PrintTemplate>();
		File tempDir = AppUtils.getPrintStylesDir(this);
		if (tempDir != null) {
			File templateDirs[] = tempDir.listFiles();
			if (templateDirs != null) {
				for (int i = 0; i < templateDirs.length; i++) {
					File templateDir = templateDirs[i];
					if (templateDir.isDirectory()) {
						File file = new File(templateDir, "template.xml");
						if (file.exists()) {
							PrintTemplate template = AppUtils.parseTemplate(file);
							if (template != null) header.add(template);
						}
					}
				}
			}

		}

        if (!header.isEmpty()) {
            // Splits the templates by whether getTypeNames returns non-blank text. Templates with
            // type names come first, and each group is sorted by PrintTemplate's natural order.
            // For A(types), B(none) and C(types), the result is A and C sorted, then B.
            PrintTemplate headerArray[] = (PrintTemplate[])header.toArray(new PrintTemplate[header.size()]);
            List<PrintTemplate> activeTemplates = new ArrayList<PrintTemplate>();
            List<PrintTemplate> inactiveTemplates = new ArrayList<PrintTemplate>();
            for (int m = 0; m < headerArray.length; m++) {
                PrintTemplate pt = headerArray[m];
                String s = PrintTemplateHelper.getTypeNames(this, pt);
                if (AppUtils.isNotBlank(s)) {
                    activeTemplates.add(pt);
                } else {
                    inactiveTemplates.add(pt);
                }
            }
            Collections.sort(activeTemplates);
            Collections.sort(inactiveTemplates);
            header.clear();
            header.addAll(activeTemplates);
            header.addAll(inactiveTemplates);
        }
		return header;
	}

	/**
	 * Wraps the list handed over by the loader. The activity reads templates directly by position,
	 * so grid positions, item ids and list indexes are all the same.
	 */
	public class TemplateAdapter extends BaseAdapter {
		ArrayList<PrintTemplate> templates;
		public TemplateAdapter(ArrayList<PrintTemplate> templates) {
			this.templates = templates;
		}

		@Override
		public int getCount() { return templates.size(); }
		@Override
		public PrintTemplate getItem(int position) {	return templates.get(position);	}
		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only inflates a new row when the grid does not supply a recycled view to reuse.
				convertView = getLayoutInflater().inflate(R.layout.list_item_template, null);
			}

			PrintTemplate pt = templates.get(position);
			if (pt!=null) {
				TextView title = (TextView) convertView.findViewById(R.id.row_title);
				TextView text = (TextView) convertView.findViewById(R.id.row_subtitle);
				TextView trantypes = (TextView) convertView.findViewById(R.id.row_trantypes);
				String availTypes = PrintTemplateHelper.getTypeNames(PrintSetupTemplatesActivity.this, pt);
				// Puts each comma-separated type on its own line and upper-cases the result.
				// "Invoice,Quote" is shown as "INVOICE" over "QUOTE".
				availTypes = availTypes.replaceAll(",", "\n");
				title.setText(pt.name);
				text.setText(pt.author);
				trantypes.setText(availTypes.toUpperCase());
				// The type line is hidden when the template has no type names.
				if (AppUtils.isBlank(availTypes)) trantypes.setVisibility(View.GONE);

				PrintTemplateHelper.hasHeaderText(pt);
			}
			return convertView;
		}
	}

	/**
	 * Downloads the template bundle and unpacks it over the shared print folder. The failure flags
	 * are set on the worker thread in doInBackground and read on the main thread in onPostExecute,
	 * where only the first set flag, checked in a fixed order, is acted on.
	 */
	private class DownloadTemplatesTask extends AsyncTask<Void, String, Boolean> {
		private ProgressDialog progressDialog;
		private boolean authFailed;
		private boolean serverFailed;
		private boolean connectFailed;
		private boolean licenseFailed;


		@Override
		protected void onPreExecute() {
			try {
				// A failure to show the progress dialog is swallowed. The dismiss in onPostExecute
				// is wrapped the same way, so a missing dialog there does not stop the result
				// handling.
				progressDialog = ProgressDialog.show(PrintSetupTemplatesActivity.this, null, getString(R.string.template_downloading_msg), true, true);
			} catch (Exception e) {

			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Sets the dialog title to each step text published by doInBackground.
			progressDialog.setTitle(values[0]);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean flag = false;

			try {
				// The same path, temp/files.zip under the external app dir, is used on every run.
				// Its parent folders are created, then the file is created and passed to
				// AppUtils.clearFile before the download.
				File zipFile = new File(AppUtils.getExternalAppDir(PrintSetupTemplatesActivity.this) + File.separator + "temp"
						+ File.separator + "files.zip");
				zipFile.getParentFile().mkdirs();
				zipFile.createNewFile();
				AppUtils.clearFile(zipFile);
				publishProgress(getString(R.string.template_downloading_msg));
				// Only a true result leads to unzipping into shared/print, reloading all templates
				// and deleting the zip. A false result falls through and returns flag, which is
				// still false.
				boolean dl = SynchManager.downloadFileByType(PrintSetupTemplatesActivity.this, 2, "", zipFile, company.getUserId());
				if (dl) {
					publishProgress(getString(R.string.template_updating_device_templates_msg));
					AppUtils.unzipFile(zipFile, AppUtils.getExternalAppDir(PrintSetupTemplatesActivity.this) + File.separator + "shared/print");
					PrintTemplates.reloadAllTemplates(PrintSetupTemplatesActivity.this);
					zipFile.delete();
					return true;
				}


			} catch (ValidationException e) {
				// Each known failure type sets its own flag and the method returns false. Any
				// other exception is only printed.
				authFailed = true;
			} catch (SyncException e) {
				serverFailed = true;
			} catch (ParseException2 e) {
				licenseFailed = true;
			} catch (SyncFailedException e) {
				connectFailed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return flag;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progressDialog.dismiss();
			}catch(Exception e) {}

			// The checks run in the order auth, license, server, connection, and each one returns
			// early, so a failure never reaches the reload and result toast.
			if (authFailed) {
				AppUtils.markLoggedOutAndRelogin(PrintSetupTemplatesActivity.this);
				return;
			}

			if (licenseFailed) {
				AppUtils.markLastSynchAndRelogin(PrintSetupTemplatesActivity.this);
				return;
			}

			if (serverFailed) {
				AppUtils.openAppUpdateAndFinish(PrintSetupTemplatesActivity.this);
				return;
			}

			if (connectFailed) {
				AppUtils.showToast(PrintSetupTemplatesActivity.this, getString(R.string.sync_connect_to_server_failed_msg));
				return;
			}
			// Reached only when no failure flag is set. It rescans, shows up-to-date or
			// update-failed according to result, and then calls openPrintSetupTemplates.
			loadTemplates();

			int resId = result? R.string.template_up_to_date_msg : R.string.template_update_failed_msg;
			AppUtils.showToast(PrintSetupTemplatesActivity.this, getString(resId));
			AppUtils.openPrintSetupTemplates(PrintSetupTemplatesActivity.this);
		}
	}

	/**
	 * Uploads either one template folder or, when folderPath is null, everything through
	 * uploadZip. It maps failures to the same flags and outcomes as the download task.
	 */
	public class UploadTemplatesTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		private boolean authFailed;
		private boolean serverFailed;
		private boolean connectFailed;
		private boolean licenseFailed;
		private String folderPath;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(PrintSetupTemplatesActivity.this, null, getString(R.string.template_uploading_templates_msg), true, true);
			} catch (Exception e) {

			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
                if (folderPath != null) {
                    // Returns the upload call's own result directly. Any exception skips this
                    // return and ends with false below.
                    return SynchManager.uploadZipByName(PrintSetupTemplatesActivity.this, folderPath);
                } else {
                    return SynchManager.uploadZip(PrintSetupTemplatesActivity.this);
                }
			} catch (ValidationException e) {
				authFailed = true;
			} catch (SyncException e) {
				serverFailed = true;
			} catch (ParseException2 e) {
				licenseFailed = true;
			} catch (SyncFailedException e) {
				connectFailed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

        /**
         * Constructors are private, so only this activity creates the task: with no path for
         * upload-all, or with a folder path for one template.
         */
        private UploadTemplatesTask() {
            this(null);
        }

		private UploadTemplatesTask(String folderPath) {
            this.folderPath = folderPath;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progressDialog.dismiss();
			}catch(Exception e) {}

			if (authFailed) {
				AppUtils.markLoggedOutAndRelogin(PrintSetupTemplatesActivity.this);
				return;
			}

			if (licenseFailed) {
				AppUtils.markLastSynchAndRelogin(PrintSetupTemplatesActivity.this);
				return;
			}

			if (serverFailed) {
				AppUtils.openAppUpdateAndFinish(PrintSetupTemplatesActivity.this);
				return;
			}

			if (connectFailed) {
				AppUtils.showToast(PrintSetupTemplatesActivity.this, getString(R.string.sync_connect_to_server_failed_msg));
				return;
			}

			// Reached only when no failure flag is set. The toast reports the value returned by
			// the upload call.
			int resId = result? R.string.template_upload_success_msg : R.string.template_upload_failed_msg;
			AppUtils.showToast(PrintSetupTemplatesActivity.this, getString(resId));
		}
	}
}
