/*
 * Shows one of three dialogs for the block editor, chosen by the type argument that newInstance
 * stores. Type 1 lists tag names and copies the picked one to the clipboard, type 2 confirms
 * removing a column and type 3 confirms resetting to defaults. Button actions go to an
 * ActionCallback, which must be set with setCallback before the dialog is shown because
 * onCreateDialog reads it. The callback lives only in a field, not in the arguments, and the
 * retained instance keeps it across rotation.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;

import androidx.fragment.app.DialogFragment;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * Dialog for block editor actions: tag selection, column removal and reset to defaults.
 */

public class BlockActionDialog extends DialogFragment {
	/**
	 * Receives the button actions and supplies tag names; it is not saved in the arguments.
	 */
	private ActionCallback callback;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // retain data on rotation
	    setRetainInstance(true);
	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Requires the arguments that newInstance sets; a fragment created without them has no
		// type to read.
		int type = getArguments().getInt("type");
		
		if (type == 1) {
        	// Tag names are fetched once when the dialog is built, and the click handler indexes
        	// this same array.
        	final String[] tags = callback.getTagNames();		
			return new AlertDialog.Builder(getActivity())
    		       .setTitle(R.string.tags_select_to_copy_hdr)
    		       .setItems(tags, new DialogInterface.OnClickListener() {
    		            public void onClick(DialogInterface dialog, int item) {
    		            	String tagTxt = tags[item];
                			ClipboardManager clp = 
                				(ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                			// The tag is wrapped in braces, so picking total copies {total}.
                			clp.setText("{"+tagTxt+"}");
                			AppUtils.showToast(getActivity(), getString(R.string.tags_copied_to_clipboard_msg));
                			dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new Dialog.OnClickListener(){
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                		}})			           
                    .create();
			
		} else {
			if (type == 2) {
				return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.pref_remove_column_confirm)
					.setPositiveButton(R.string.yes, new Dialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.onRemoveColumn();
						}})
					.setNegativeButton(R.string.no, new Dialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}})				
					.create();
			}
			else {
				if (type == 3) {
					return new AlertDialog.Builder(getActivity())
						.setMessage(R.string.pref_reset_defaults_confirm)
						.setPositiveButton(R.string.yes, new Dialog.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.onResetDefaults();
							}}) 
						.setNegativeButton(R.string.no, new Dialog.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}})				
						.create();
				}
				else {
					// Types other than 1, 2 and 3 fall back to DialogFragment's default dialog.
					return super.onCreateDialog(savedInstanceState);	
				}
			}
		}
	}
	
	public void setCallback(ActionCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Each dialog type calls at most one of these methods, so a caller may leave the others empty.
	 */
	public interface ActionCallback {							
		void onRemoveColumn();
		void onResetDefaults();
		String[] getTagNames();
	}

	public static BlockActionDialog newInstance(int type) {
		BlockActionDialog frag = new BlockActionDialog();
	    Bundle args = new Bundle();
	    args.putInt("type", type);
	    frag.setArguments(args);
	    return frag;
	}
}
