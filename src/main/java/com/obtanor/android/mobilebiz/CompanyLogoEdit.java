/*
 * Lets the user view, replace or remove the company logo and save the change. onCreate fills the
 * name and dimension fields from the company record and shows the current image. The picture
 * dialog leads to a camera capture into a temp file or a gallery pick, and either one puts its
 * file path in tempImageUri. On save, a non-blank tempImageUri starts an upload; its result (code
 * 3) copies the image into the logo directory, and a sync result (code 4) then closes the screen.
 * Otherwise only the database columns are updated. imageUri and tempImageUri are kept across
 * recreation, and onDestroy deletes the temp captures.
 */
package com.obtanor.android.mobilebiz;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.ui.PermissionsActivity;
import com.obtanor.android.mobilebiz.ui.Screens;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class CompanyLogoEdit extends BaseActivity_ {

	private EditText urlField;
	private EditText sdcardField;
	private EditText urlWidthField;
	private EditText urlHeightField;
	private EditText sdcardWidthField;
	private EditText sdcardHeightField;
	
	/**
	 * Filled in onCreate. The entry order must match the cases 0 to 3 in onPictureOptionSelected,
	 * because the dialog passes the tapped index there.
	 */
	String[] pictureOptions = new String[]{};

	/**
	 * Path of the logo shown right now and the one viewPicture opens. It is kept in the instance
	 * state.
	 */
	private String imageUri;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * The user's attachment directory plus files/logo. Its temp subfolder holds camera captures
	 * until they are committed or deleted.
	 */
	private String logoDirectory; 
	/**
	 * Path of a captured or picked image that is not saved yet. When it is non-blank,
	 * saveLogoSettings takes the upload branch instead of a plain database update.
	 */
	private String tempImageUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Apply selected theme.
		Screens.applyThemeFromPreferences(this); 

		super.onCreate(savedInstanceState);
		
		// Check permissions
		if (!PermissionsActivity.hasStoragePermissions(this)) {
			// Without storage access the screen redirects and finishes before any layout is set.
			// The return stops the rest of onCreate from touching views that do not exist.
			Intent i = new Intent(this, PermissionsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}
		
		pictureOptions = new String[] {
				getString(R.string.logo_view_full_picture), 
				getString(R.string.logo_take_picture), 
				getString(R.string.logo_get_from_gallery),
				getString(R.string.logo_remove_logo)
		};
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		// Keeps the soft keyboard closed on entry even though the screen has text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.activity_company_logo_edit);
		
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		DisplayImageOptions.Builder imageLoaderOptions = new DisplayImageOptions.Builder();
		imageLoaderOptions.showImageOnLoading(R.drawable.image_bg);
		imageLoaderOptions.cacheInMemory(false);
		imageLoaderOptions.cacheOnDisk(false);
		imageLoaderOptions.build();
		
		urlField = (EditText) findViewById(R.id.ps_companylogo_url);
		sdcardField = (EditText) findViewById(R.id.ps_companylogo_sdcard);
		urlWidthField = (EditText) findViewById(R.id.ps_companylogo_url_width);
		urlHeightField = (EditText) findViewById(R.id.ps_companylogo_url_height);
		sdcardWidthField = (EditText) findViewById(R.id.ps_companylogo_sdcard_width);
		sdcardHeightField = (EditText) findViewById(R.id.ps_companylogo_sdcard_height);
		// Built the same way as the temp directory in createTempImageFile, so new
		// File(logoDirectory, "temp") names the folder holding camera captures.
		logoDirectory = AppUtils.getAttachmentDir(this, company.getUserId()) + File.separator + "files" + File.separator + "logo";
	    
		// Display current company picture
		urlField.setText(company.getLogoUrl()); // path file name
		sdcardField.setText(company.getLocalLogo());
		
		urlWidthField.setText(company.getLogoUrlWidth());// company logo url width
		urlHeightField.setText(company.getLogoUrlHeight());// company logo url height
		sdcardWidthField.setText(company.getLocalLogoWidth());// company logo sdcard width
		sdcardHeightField.setText(company.getLocalLogoHeight());// company logo sdcard height
		// The test uses the logo URL, but the path is built from the local logo name. With no URL,
		// imageUri is null, so showImage hides the picture and shows the new-logo button.
		imageUri = AppUtils.isNotBlank(company.getLogoUrl()) ? logoDirectory + File.separator + company.getLocalLogo() : null; 
		
		// Values restored after recreation override the ones from the company record, so a capture
		// that is not yet saved survives rotation.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getString("imageUri");
			tempImageUri = savedInstanceState.getString("tempImageUri");
		}
		
		// Clearing the caches keeps a companylogo file that was overwritten on disk from being
		// shown stale.
		showImage(imageUri, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_company_logo_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both home and cancel leave without saving. Only the save item goes on to a confirmation
		// dialog.
		switch (item.getItemId()) {
		
		case android.R.id.home:
            finish();
			break;
		
		case R.id.menu_save:
			showDialog(5); // save changes question
			break;
			
		case R.id.menu_cancel:
             finish();
            break;
			
		default:
			break;
		}
		
		return true;
	}
	
    /**
     * Opens the managed dialog 1, which lists the picture options.
     */
    public void onPictureClick(View v) {
        showDialog(1); // picture options
    }

	/**
	 * Converts the path with AppUtils.toLinkUrl and copies its last segment into both name fields.
	 * It may clear the loader caches, then loads the image. A blank path empties the view.
	 * Exceptions are only logged.
	 */
	private void showImage(String filePath, boolean refreshCache) {

		try {

			ImageView imageView = (ImageView) findViewById(R.id.img1);
			
			// Load thumbnail
	        if (AppUtils.isNotBlank(filePath)) {
	        	
	        	filePath = AppUtils.toLinkUrl(filePath);
	        	
		        File imgFile = new File(filePath);
		        // Both name fields get the same name. saveLogoSettings later takes the extension
		        // from these fields to build companylogo.<ext>.
		        urlField.setText(imgFile.getName());
		        sdcardField.setText(imgFile.getName());
		        
		        if (refreshCache) {
					imageLoader.clearMemoryCache();
					imageLoader.clearDiskCache();
		        }
		        
		        imageLoader.displayImage(filePath, imageView);

	        } else {
	        	
	        	imageView.setImageDrawable(null);
	        }
			
			// With an image, the background and the dimensions row are visible; without one, only
			// the new-logo button shows.
			AppUtils.setViewVisible(this, R.id.img_bg, AppUtils.isNotBlank(filePath));
			AppUtils.setViewVisible(this, R.id.btn_newlogo, AppUtils.isBlank(filePath));
			AppUtils.setViewVisible(this, R.id.logo_dimensions_row, AppUtils.isNotBlank(filePath));
			
		} catch (Exception e) {
			Log.e(CompanyLogoEdit.class.getSimpleName(), e.getMessage());
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
    	// Managed dialog ids: 1 is picture options, 5 is the save question, 3 confirms a gallery
    	// pick. The activity builds each id once and reuses it afterwards.
    	switch (id) {
    	
        case 1: // picture options
    		
            return new AlertDialog
            .Builder(this)
            .setTitle(R.string.logo_title_picture_options)
            .setItems(pictureOptions, new DialogInterface.OnClickListener() {
            	
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	onPictureOptionSelected(whichButton);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	
                public void onClick(DialogInterface dialog, int whichButton) {}
            })
            .create();
            
		case 5: // save changes question
			
			return new AlertDialog.Builder(this)
				.setMessage(R.string.logo_save_changes_question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                	saveLogoSettings();
	                }
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
	                public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.create();
			
		case 3: // confirm gallery picture as logo
			
            return new AlertDialog
            .Builder(this)
            .setMessage(R.string.logo_as_company_logo_question)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// Shows the picked image. Unlike the camera confirmation, imageUri is left as
                	// it was.
                	showImage (tempImageUri, true);
                }
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
                public void onClick(DialogInterface dialog, int whichButton) {}
			})
            .create();
    	}
       
    	return super.onCreateDialog(id);
    }

	/**
	 * Has two paths. With a new image, it sends an upload whose caption carries the target file
	 * names and dimensions. Without one, it writes dimensions, or null columns after a removal,
	 * straight through session.updateCompany.
	 */
	private void saveLogoSettings() {
		
		// Check if it's new logo
		if (AppUtils.isNotBlank(tempImageUri)) {
			
	    	EditText url = (EditText) findViewById(R.id.ps_companylogo_url);
	    	EditText sdcard = (EditText) findViewById(R.id.ps_companylogo_sdcard);
	    	
	    	// Format picture filenames
	    	String urlFile = "companylogo." + AppUtils.getFileExtension(new File(url.getText().toString()));
	    	String sdcardFile = "companylogo." + AppUtils.getFileExtension(new File(sdcard.getText().toString()));
	    	
	    	EditText urlWidth = (EditText) findViewById(R.id.ps_companylogo_url_width);
	    	EditText urlHeight = (EditText) findViewById(R.id.ps_companylogo_url_height);
	    	EditText sdcardWidth = (EditText) findViewById(R.id.ps_companylogo_sdcard_width);
	    	EditText sdcardHeight = (EditText) findViewById(R.id.ps_companylogo_sdcard_height);
	    	
	    	// The caption is a JSON object holding both logo names and the four dimension strings.
	    	JSONObject data = new JSONObject();
	    	try {
				data.put("lg_url", urlFile);
				data.put("lg_sdcard", sdcardFile);
				data.put("w_url", AppUtils.getEditTextValue(urlWidth));
				data.put("h_url", AppUtils.getEditTextValue(urlHeight));
				data.put("w_sdcard", AppUtils.getEditTextValue(sdcardWidth));
				data.put("h_sdcard", AppUtils.getEditTextValue(sdcardHeight));
			} catch (JSONException e) {}
	    	
	    	String caption = data.toString();
	    	
			// Request code 3 sends the upload result to the case 3 branch of onActivityResult,
			// which commits the temp image.
			AppUtils.startSynchUpload(this, "4", tempImageUri, caption, 3);

		} else {
			
			// Check if content have been removed
	    	String urlWidth = AppUtils.getEditTextValue((EditText) findViewById(R.id.ps_companylogo_url_width));
	    	String urlHeight = AppUtils.getEditTextValue((EditText) findViewById(R.id.ps_companylogo_url_height));
	    	String sdcardWidth = AppUtils.getEditTextValue((EditText) findViewById(R.id.ps_companylogo_sdcard_width));
	    	String sdcardHeight = AppUtils.getEditTextValue((EditText) findViewById(R.id.ps_companylogo_sdcard_height));
	    	String url = AppUtils.getEditTextValue((EditText) findViewById(R.id.ps_companylogo_url));
	    	String sdcard = AppUtils.getEditTextValue((EditText) findViewById(R.id.ps_companylogo_sdcard));
	    	
	    	ContentValues values = new ContentValues();
	    	
	    	// Both names are blank only after clearPicture, and then all six logo columns are
	    	// nulled. Otherwise only the four dimension columns are written and the stored names
	    	// stay the same.
	    	if (AppUtils.isBlank(url) && AppUtils.isBlank(sdcard)) {
			    values.putNull("co_lgurl");
			    values.putNull("co_lglocal");
			    values.putNull("co_lglocalheight");
			    values.putNull("co_lglocalwidth");
			    values.putNull("co_lgurlheight");
			    values.putNull("co_lgurlwidth");
	    	} else {
			    values.put("co_lglocalheight", sdcardHeight);
			    values.put("co_lglocalwidth", sdcardWidth);
			    values.put("co_lgurlheight", urlHeight);
			    values.put("co_lgurlwidth", urlWidth);
	    	}
	    	
	    	// Request code 4 sends the sync result to the case 4 branch, which shows a toast and
	    	// closes the screen.
	    	if (session.updateCompany(company.getUserId(), values)) {
	    		
	    		AppUtils.startSynchActionForResult(this, "1", 4);
	    		
	    	} else {
	    		
	    		showMessage(getString(R.string.logo_failed_save_msg));
	    	}
		}
	}
	
	private void showMessage(String msg) {
		
		AppUtils.newAlertDialogBuilder(this)
			.setMessage(msg)
			.setPositiveButton(R.string.done, null)
			.create().show();
	}

	/**
	 * The option index is the row tapped in pictureOptions, so 0 is view, 1 is camera, 2 is
	 * gallery and 3 is remove.
	 */
	protected void onPictureOptionSelected(int option) {
		
		switch (option) {
		
			case 0: // View picture
				
		        viewPicture();
				break;
				
			case 1: // Take new picture
				
				takePhoto();
				break;
				
			case 2: // Get from Gallery
				
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// Request code 2 is answered in the gallery branch of onActivityResult.
				startActivityForResult(Intent.createChooser(intent, null), 2);
				break;
				
			case 3: // Clear picture
				
	            new AlertDialog
	            .Builder(CompanyLogoEdit.this)
				.setTitle(R.string.logo_picture_confirm_title)
	            .setMessage(R.string.logo_remove_picture_question)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                	// Blanking the names and tempImageUri makes a later save take the removal
	                	// branch. showImage(null) then hides the picture.
	                	clearPicture();
	                	showImage (null, true);
	                }
	            })
	            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int whichButton) {}
	            })
	            .create().show();
	            
				break;
				
		}
		
	}

	private void clearPicture() {
		
		urlField.setText("");
		sdcardField.setText("");
		tempImageUri = null;
	}

	private void viewPicture() {
		
		if (AppUtils.isNotBlank(imageUri)) {
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri pictureUri = null;
			
			if(imageUri.startsWith("file://")) {
				
				String fileName = imageUri.replace("file://", "");
				File file = new File(AppUtils.getDefaultAppFolder(this), fileName);
				if (file.exists()) {
					pictureUri = AppUtils.getFileUri(this, file);
				}
				
			} else {
				
				pictureUri = Uri.parse(imageUri);
			}
			
			if (pictureUri != null) {
				
				intent.setDataAndType(pictureUri, "image/*");
				// The viewer app needs a read grant to open the Uri returned by getFileUri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			} else {
				
				AppUtils.showToast(this, "File does not exist");	
			}
		}
	}
	
    /**
     * Request code 1 ties this method to the camera permission request below. Once the permission
     * is granted, EasyPermissions calls it again and the else branch runs.
     */
    @AfterPermissionGranted(1)
	private void takePhoto() {
		
		// Check camera permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			String[] perms = { Manifest.permission.CAMERA };
			PermissionRequest.Builder builder = new PermissionRequest.Builder(this, 1, perms)
					.setRationale(R.string.msg_rationale_camera_permission)
					.setPositiveButtonText(R.string.permissions_grant_permission)
					.setNegativeButtonText(R.string.cancel);

			EasyPermissions.requestPermissions(builder.build());
			
		} else {
		
			File file = createTempImageFile();
			if (file != null) {
				// The path is stored before the camera starts, so onActivityResult case 1 and
				// saveLogoSettings can find the capture. It is also saved in the instance state.
				tempImageUri = file.getPath();
		
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri fileUri = AppUtils.getFileUri(this, file);
				// API 19 and lower get a plain file Uri. Newer versions get the one from
				// AppUtils.getFileUri, and the write grant lets the camera app store the image
				// there.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT <= 19 ? Uri.fromFile(file) : fileUri);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(Intent.createChooser(intent, null), 1);
			}
		}
	}
	
	/**
	 * Copies the captured or picked image to companylogo.<ext> in the logo directory. tempImageUri
	 * must be non-null here. A temp file from this screen's temp folder is deleted whether or not
	 * the copy succeeded; a picked gallery file is left in place.
	 */
	protected boolean commitTempImage() {
		
		File tempFile = new File(tempImageUri);
		File cameraFile = logoFileFor(AppUtils.getFileExtension(tempFile));
		
		boolean result = AppUtils.copyFile(tempFile, cameraFile);
		if (new File(logoDirectory, "temp").equals(tempFile.getParentFile())) {
			tempFile.delete();
		}
		
		return result;
	}
	
	/**
	 * Creates any missing parent directories but not the file itself; copyFile writes the file.
	 */
	private File logoFileFor(String fileExtension) {
		
		File file = new File(logoDirectory + File.separator + "companylogo." + fileExtension);
		
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		return file;
	}

	/**
	 * Returns null on IOException, and takePhoto then does nothing. The temp prefix of
	 * createTempFile is what deleteTempFiles matches on.
	 */
	private File createTempImageFile() {
		
		File result = null;
		
		try {
			String attachmentDirectory = AppUtils.getAttachmentDir(this, company.getUserId()) + File.separator + "files" + File.separator + "logo";
			File tempDirectory = new File(attachmentDirectory, "temp");
			tempDirectory.mkdirs();
			
			result = File.createTempFile("temp", ".jpg", tempDirectory);

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		 // Request codes: 1 camera, 2 gallery, 3 upload started by saveLogoSettings, 4 company
		 // sync.
		 switch (requestCode) {
			 
		 	case 1: // take picture
		 	
				try {
					
					// After the camera returns OK, the user must confirm the replacement before
					// the capture is displayed.
					if ((resultCode == RESULT_OK) && Uri.parse(tempImageUri) != null) {
						
				        // Display dialog if image uri available
				        if (AppUtils.isNotBlank(tempImageUri)) {
				        	
				            new AlertDialog
				            .Builder(CompanyLogoEdit.this)
							.setTitle(R.string.logo_picture_confirm_title)
				            .setMessage(R.string.logo_replace_picture_question)
				            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				            	
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	
				                	// Setting imageUri as well makes viewPicture open the new
				                	// capture.
				                	imageUri = tempImageUri;
				        			showImage (tempImageUri, true);
				                }
				            })
				            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				            	
				                public void onClick(DialogInterface dialog, int whichButton) {}
				            })
				            .create().show();
				            
				        }
				    }
				} catch (Exception e) {

					Log.e(CompanyLogoEdit.class.getSimpleName(), e.toString());
				}
		        
        		break;
        		
		 	case 2: // select picture from gallery
		 		
				// The picked Uri is resolved to a file path through the MediaStore DATA column. A
				// non-blank path opens confirmation dialog 3.
				if (resultCode == RESULT_OK && data != null) {
					
					Uri imageUri = data.getData();
                    if (imageUri != null) {

                    	String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        if (cursor.moveToFirst()) {
                        	
                            // tempImageUri points at the gallery file itself. commitTempImage
                            // copies it and does not delete it, because its parent is not the temp
                            // folder.
                            tempImageUri = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            if (AppUtils.isNotBlank(tempImageUri)) {
                            	showDialog(3);
                            }

                        }
                        cursor.close();
                    }
				}
		 		
		 		break;
		 	case 3: // company picture upload
				
				// A successful upload copies the image to companylogo.<ext> in the logo directory,
				// then starts the company sync.
				if (resultCode == RESULT_OK) {
					
					commitTempImage();
					AppUtils.startSynchActionForResult(this, "1", 4);
					
				} else {
					
					showMessage(getString(R.string.logo_failed_upload_logo_msg));
				}
				
		 		break;
		 	case 4: // company edit

		 		// Only a successful sync closes the screen; any other result leaves it open.
		 		if (resultCode == RESULT_OK) {
		 			AppUtils.showToast(this, getString(R.string.logo_saved_success_msg));
		 			finish();
		 		}
		 		break;
        }
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Delete temp images
		try {
			// Removes leftover camera captures whether or not they were saved. Any exception is
			// ignored here.
			deleteTempFiles(new File(logoDirectory, "temp"));
		} catch (Exception e) { // do nothing
		}
	}

	/**
	 * Deletes only files whose names start with temp, one level deep. A missing folder or a null
	 * listing does nothing.
	 */
	private void deleteTempFiles(File parent) {
		
		if (parent.exists()) {
			
			File[] tempFiles = parent.listFiles();
			
			for (int i = 0; tempFiles != null && i < tempFiles.length; i++) {
				if (tempFiles[i].getName().startsWith("temp")) {
					tempFiles[i].delete();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both paths are read back in onCreate when savedInstanceState is not null.
		outState.putString("imageUri", imageUri);
		outState.putString("tempImageUri", tempImageUri);
	}

	/**
	 * Forwards the permission result to EasyPermissions so that the method annotated
	 * for the request code runs once the permission is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
}
