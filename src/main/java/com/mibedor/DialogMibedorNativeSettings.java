/*
 * Shows the native settings dialog and keeps its controls in step with native state. Four
 * checkboxes share one listener that forwards the view id and checked state to
 * OFAndroid.menuItemChecked. The record sync spinner maps its three positions onto the two
 * recording quantization flags, which are read and written through N. enableDialog must run first,
 * because it stores the activity and dialog that refreshSettings and disableDialog use. It also
 * asks for the spinner position before configureSettings attaches the listeners.
 */
package com.mibedor;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import cc.openframeworks.OFAndroid;

import com.mibedor.jni.N;

public class DialogMibedorNativeSettings
{
	private OFActivity    mActivity;
	private Dialog		  mDialogMibedorNativeSettings;
	
	/**
	 * The checkbox's layout view id serves as the menu item id, so renaming or reusing those ids
	 * changes what the native side receives.
	 */
	private CompoundButton.OnCheckedChangeListener settings_checkbox_listener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			Log.d("OF", "calling 'OFAndroid.menuItemChecked(buttonView.getId() = " + buttonView.getId() + ", isChecked = " + isChecked + ");'");
			OFAndroid.menuItemChecked(buttonView.getId(), isChecked);  
		}
	};
	
	private AdapterView.OnItemSelectedListener settings_spinner_listener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    {	    	Log.d("OF", "Spinner: onItemSelected(), position = " + position + " id = " + id);
	    	
	    	// The row id is used rather than the position, cast to int; ids outside 0 to 2 are
	    	// dropped here and checked again in setMibedorRecordingQuantization.
	    	int new_record_option = (int)id;
	    	if(new_record_option >= 0  &&  new_record_option <= 2)
	    	{
	    		setMibedorRecordingQuantization(new_record_option);
	    	}
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	};
	
	/**
	 * Each call builds a new Dialog and overwrites mDialogMibedorNativeSettings, so disableDialog
	 * can only dismiss the most recent one.
	 */
	void enableDialog(OFActivity activity)
	{
		mActivity = activity;
		
		//  Create a new 'Dialog'
		mDialogMibedorNativeSettings = new Dialog(mActivity);
		
		final Dialog d = mDialogMibedorNativeSettings; 		// alias to reduce code length...
		
		d.setContentView(R.layout.dialog_settings_real);
		d.setTitle(R.string.settings);
		d.setCancelable(true);
		
		K.dialogSetDefaults(d, true);
		
		// Runs before configureSettings, so the spinner's position comes from the native flags
		// before its selection listener is registered.
		refreshSettings(d);
		
		configureSettings(d);
		
		//	Make sure back button closes dialog
		Button back_button_close_dialog = d.findViewById(R.id.dialog_settings_real_button_back);
		
		back_button_close_dialog.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v)
			{   // exit and go back to app!
				mDialogMibedorNativeSettings.dismiss();
			}
		});
		
		d.show();
		
		d.getWindow().setWindowAnimations(R.style.DialogFade);
	}
	
    /**
     * Does nothing when no dialog is open, and clearing the field makes a second call a no-op.
     */
    void disableDialog()
    {
        if(mDialogMibedorNativeSettings != null)
        {
            mDialogMibedorNativeSettings.dismiss();
            mDialogMibedorNativeSettings = null;
        }
    }
    
	void configureSettings(Dialog d)
	{
		// If a view id is missing from the layout, findViewById returns null and the next call
		// throws; the catch only logs, so every control after the failing one stays unwired.
		try
		{
			//	Checkboxes
			CheckBox ctrl = null;
		
			ctrl = d.findViewById(R.id.horizontal_drag);
			ctrl.setOnCheckedChangeListener(settings_checkbox_listener);  		
		
			ctrl = d.findViewById(R.id.long_hold);
			ctrl.setOnCheckedChangeListener(settings_checkbox_listener);  		
		
			ctrl = d.findViewById(R.id.double_tap_to_move);
			ctrl.setOnCheckedChangeListener(settings_checkbox_listener);  		
		
			//  Spinners
			final Spinner spinner = d.findViewById(R.id.record_sync_spinner);
			spinner.setOnItemSelectedListener(settings_spinner_listener);
		
			ctrl = d.findViewById(R.id.new_table_empty);
			ctrl.setOnCheckedChangeListener(settings_checkbox_listener);  		
		}
		catch(Exception ex)
		{
			Log.e("OF", "Error trying to set settings", ex);
		}
		
	}
	
    /**
     * Option 0 turns both flags off, 1 quantizes per beat, and 2 quantizes per bar. Any other
     * value returns before anything changes, which also keeps opts[option] in bounds.
     */
    void setMibedorRecordingQuantization(int option)
    {
        if(option < 0  ||  option > 2)
        	return;
        
        //  Options for the different drop..downs
        String[] opts = new String[]{"record_sync_off", "record_sync_beat", "record_sync_bar"};

        Log.d("OF", "Record sync: " + opts[option]);
        
        if     (option == 0)
        {   // No sync
            N.setRecordingQuantized(false);
            N.setRecordingQuantizedToBar(false);
        }
        else if(option == 1)
        {   // Sync to 1 beat
            N.setRecordingQuantized(true);
            N.setRecordingQuantizedToBar(false);
        }
        else if(option == 2)
        {   // Sync to 1 bar
            N.setRecordingQuantized(true);
            N.setRecordingQuantizedToBar(true);
        }
    }
    
    /**
     * Inverse of setMibedorRecordingQuantization. Quantization off gives 0 whatever the bar flag
     * says. Example: quantized true with bar false yields 1, and both true yields 2.
     */
    int getRecordSpinnerPositionFromMibedorNative()
    {
        int pos = 0;
        boolean recording_quantized        = N.isRecordingQuantized();
        boolean recording_quantized_to_bar = N.isRecordingQuantizedToBar();

        if     (!recording_quantized)
        {   // No sync
            pos = 0;
        }
        else if(recording_quantized)
        {
            if(recording_quantized_to_bar)
            {   // Sync to 1 bar
                pos = 2;
            }
            else
            {   // Sync to 1 beat
                pos = 1;
            }
        }

        return pos;
    }

    void refreshSettings(final Dialog dialog)
    {
    	//  Common variables
    	final int position = getRecordSpinnerPositionFromMibedorNative();    	

    	Log.d("OF", "Spinner position refresh! position = " + position);
    	
    	// The native flags are read on the calling thread; only the spinner update is posted to
    	// the UI thread, where views must be touched.
    	mActivity.runOnUiThread(new Runnable()
    	{
    		@Override public void run()
    		{
	    		//  Set spinner position
	    		final Spinner spinner = dialog.findViewById(R.id.record_sync_spinner);
	    		spinner.setSelection(position);
	    	}
	    });
	}

}//end class
