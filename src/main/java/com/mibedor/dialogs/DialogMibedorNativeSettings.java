/*
 * Builds the native-settings dialog and keeps its widgets in step with the state held behind N.
 * enableDialog creates and shows the dialog, and initViews binds the dock buttons, the three check
 * boxes and the record-sync spinner to their N setters. initViews then calls
 * refreshSettingsMenuFromNative to load the current native values into those widgets. User input
 * flows from widget to N through the listeners, while refresh pulls values from N into the
 * widgets. The widget fields are filled only in initViews, so the color and refresh methods need
 * enableDialog to have run first.
 */
package com.mibedor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.mibedor.R;
import com.mibedor.jni.N;

public class DialogMibedorNativeSettings
{

  // settings list
  private Dialog mDialogMibedorNativeSettings = null;
  /**
   * Bound in initViews from the dialog layout; null until enableDialog has run.
   */
  ImageButton mButtonDockBottom;
  ImageButton mButtonDockRight;
  CheckBox mCBHorizontalDrag;
  CheckBox mCBLongHoldToRotate;
  CheckBox mCBRotationHandle;
  Spinner mSpinnerRecordSync;


  void enableDialog(Context context)
  {

    mDialogMibedorNativeSettings = new Dialog(context, R.style.MibedorDialog);
    Dialog d = mDialogMibedorNativeSettings;

    d.setContentView(R.layout.dialog_settings_real);
    d.setTitle(R.string.settings);
    d.setCancelable(true);

    // initViews must come after setContentView, because it looks the widgets up in that layout,
    // and before show, so the widgets already hold native values when the dialog appears.
    initViews(d);

    Button button_back = (d.findViewById(R.id.dialog_settings_real_button_back));
    button_back.setOnClickListener
      (
        new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // The back button only dismisses; the field still refers to this dialog until
            // disableDialog clears it.
            mDialogMibedorNativeSettings.dismiss();
          }
        }
      );

    d.show();
    d.getWindow().setWindowAnimations(R.style.DialogFade);
  }

  void disableDialog()
  {
    // The null check lets this be called when no dialog was opened, or again after an earlier
    // call.
    if (mDialogMibedorNativeSettings != null)
    {
      mDialogMibedorNativeSettings.dismiss();
      mDialogMibedorNativeSettings = null;
    }
  }

  /**
   * Id 0 highlights the bottom button and dims the right one, and any other id highlights the
   * right one. The MULTIPLY filter scales each channel of the drawable, so c_on = 0xff7f7fff
   * roughly halves red and green and keeps blue.
   */
  void setDockPosButtonsColor( int dock_position_id )
  {
    int c_on = 0xff7f7fff;
    int c_off = 0xff6f6f6f;

    int c1, c2;
    if (dock_position_id == 0)
    {
      c1 = c_on;
      c2 = c_off;
    }
    else
    {
      c1 = c_off;
      c2 = c_on;
    }
    mButtonDockBottom.getDrawable().setColorFilter(c1, PorterDuff.Mode.MULTIPLY);
    mButtonDockRight.getDrawable().setColorFilter(c2, PorterDuff.Mode.MULTIPLY);
  }

  /**
   * Button clicks and refreshSettingsMenuFromNative both go through here, so the tint and the
   * native dock position change together.
   */
  void setDockPositionAndButtonState(int dock_position_id)
  {
    setDockPosButtonsColor(dock_position_id);
    N.setDockPosition(dock_position_id);
  }

  /**
   * setChecked does not fire the check boxes' OnClickListeners, so loading values here does not
   * write them back to N. The dock position, by contrast, is re-sent to N with the value just
   * read.
   */
  void refreshSettingsMenuFromNative()
  {
    mCBHorizontalDrag.setChecked(N.isAzymuthMappedToX());
    mCBLongHoldToRotate.setChecked(N.isLongHoldToRotateEnabled());
    mCBRotationHandle.setChecked(N.isRotationHandleEnabled());

    setDockPositionAndButtonState( N.getDockPosition());

    // If this changes the selection, the item-selected listener forwards it to N as the same
    // option that was just read.
    int spinner_position = getRecordSpinnerPositionFromMibedorNative();
    mSpinnerRecordSync.setSelection(spinner_position);
  }

  void initViews(Dialog d)
  {
    mButtonDockBottom = d.findViewById( R.id.button_dock_position_bottom);
    mButtonDockRight = d.findViewById(R.id.button_dock_position_right);
    // The bottom button maps to dock id 0 and the right button to id 1.
    mButtonDockBottom.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        setDockPositionAndButtonState(0);
      }
    });
    mButtonDockRight.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        setDockPositionAndButtonState(1);
      }
    });


    mCBHorizontalDrag = d.findViewById(R.id.horizontal_drag);
    mCBHorizontalDrag.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The box has already toggled when the click listener runs, so isChecked is the new state.
        boolean isChecked = ((CheckBox) v).isChecked();
        N.setAzymuthMappedToX( isChecked );
      }
    });

    mCBLongHoldToRotate = d.findViewById(R.id.long_hold_to_rotate);
    mCBLongHoldToRotate.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        boolean isChecked = ((CheckBox) v).isChecked();
        N.setLongHoldToRotateEnabled( isChecked );
      }
    });



    mCBRotationHandle = d.findViewById(R.id.rotation_handle_enabled);
    mCBRotationHandle.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        boolean isChecked = ((CheckBox) v).isChecked();
        N.setRotationHandleEnabled( isChecked );
      }
    });

    mSpinnerRecordSync = d.findViewById(R.id.record_sync_spinner);
    mSpinnerRecordSync.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // The listener uses the item id, not the position. Only ids 0 to 2 reach native; any other
        // id leaves the recording settings unchanged.
        int id_value = (int) id;
        if (id_value >= 0 && id_value <= 2 )
        {
          setMibedorRecordingQuantization(id_value);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {

      }
    });

    // Runs last, so every widget field is bound before values are loaded into it.
    refreshSettingsMenuFromNative();
  }

  /**
   * The range check repeats the listener's, so a caller passing a value outside 0 to 2 changes
   * nothing in native.
   */
  void setMibedorRecordingQuantization(int option)
  {
    // 0: unquantized
    // 1: quantized to beat
    // 2: quantized to bar
    if (option >= 0 && option <= 2 )
    {
      if ( option == 0 )
      {
        N.setRecordingQuantized(false);
        N.setRecordingQuantizedToBar(false);
      }
      else if ( option == 1 )
      {
        N.setRecordingQuantized(true);
        N.setRecordingQuantizedToBar(false);
      }
      else if ( option == 2 )
      {
        // Bar mode sets both flags, so the getter, which checks the bar flag only once quantized
        // is true, reads it back as 2.
        N.setRecordingQuantized(true);
        N.setRecordingQuantizedToBar(true);
      }
    }
  }

  /**
   * Inverse of setMibedorRecordingQuantization; a bar flag without the quantized flag still
   * reads as 0.
   */
  int getRecordSpinnerPositionFromMibedorNative()
  {
    // 0: unquantized
    // 1: quantized to beat
    // 2: quantized to bar
    int pos = 0;
    // Both flags are read from native on every call; nothing is cached in the dialog.
    boolean recording_quantized = N.isRecordingQuantized();
    boolean recording_quantized_to_bar = N.isRecordingQuantizedToBar();
    if ( recording_quantized == false )
    {
      pos = 0;
    }
    else if  ( recording_quantized == true )
    {
      if ( recording_quantized_to_bar )
      {
        pos = 2;
      }
      else
      {
        pos = 1;
      }
    }
    return pos;
  }

}
