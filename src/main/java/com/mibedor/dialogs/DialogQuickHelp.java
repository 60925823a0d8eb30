/*
 * Steps through a fixed help tour, showing one picture and one caption at a time with an "n /
 * total" counter. Both arrays are read with the same index, so they must keep equal length and
 * order; the total comes from the picture array. enableDialog shows the dialog and starts at step
 * 0. The next and previous buttons move mCurrentPos by one and call setStep, which redraws the
 * page and refreshes the buttons. Moving past the last step closes the dialog instead of drawing a
 * page.
 */
package com.mibedor.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibedor.R;

public class DialogQuickHelp
{
  int[] mCaptionsIds =
    {
      R.string.quickhelp_dock,
      R.string.quickhelp_rotate,
      R.string.quickhelp_panel,
      R.string.quickhelp_move,
      R.string.quickhelp_sequencer,
      R.string.quickhelp_slider,
      R.string.quickhelp_cut,
      R.string.quickhelp_dock_buttons,
      R.string.quickhelp_options_button
    };

  int[] mPictureIds =
    {
      R.drawable.quickhelp_dock,
      R.drawable.quickhelp_rotate,
      R.drawable.quickhelp_panel,
      R.drawable.quickhelp_move,
      R.drawable.quickhelp_control_seq,
      R.drawable.quickhelp_control,
      R.drawable.quickhelp_cut,
      R.drawable.quickhelp_dock_buttons,
      R.drawable.quickhelp_options_button
    };

  /**
   * Taken from mPictureIds, so a caption array shorter than this would throw when setStep indexes
   * it.
   */
  int mMaxPos = mPictureIds.length;

  ImageView mImage;
  TextView mCaption;
  Button mButtonNext;
  Button mButtonPrev;
  TextView mCurrentStep;

  int mCurrentPos;

  Activity mActivity;
  Dialog mDialog;

  private void setStep(int step)
  {
    // A step equal to the count, reached by pressing next on the last page, ends the tour. With 9
    // pictures, step 9 dismisses the dialog while steps 0 to 8 are drawn.
    if (step >= mMaxPos)
    {
      mDialog.dismiss();
    }
    else
    {
      // Clamping adjusts only the local copy; mCurrentPos keeps its value.
      if (step < 0) step = 0;
      else if (step > mMaxPos - 1) step = mMaxPos - 1;

      mImage.setImageResource(mPictureIds[step]);
      mCaption.setText(mCaptionsIds[step]);

      // The counter is 1-based, so step 0 shows "1 / 9".
      String s = String.valueOf(step + 1) + " / " + mMaxPos;
      mCurrentStep.setText(s);

      updateButtons();
    }
  }

  private void updateButtons()
  {
    mButtonNext.setEnabled(canGoForward());
    mButtonPrev.setEnabled(canGoBack());
  }

  private boolean canGoBack()
  {
    return mCurrentPos > 0;
  }

  /**
   * Still true on the last page, where mCurrentPos is mMaxPos - 1, so next stays enabled and can
   * close the tour.
   */
  private boolean canGoForward()
  {
    return mCurrentPos < mMaxPos;
  }

  private void next()
  {
    mCurrentPos++;
    setStep(mCurrentPos);
  }

  private void prev()
  {
    mCurrentPos--;
    setStep(mCurrentPos);
  }

  public void enableDialog(Activity act)
  {
    mActivity = act;

    mDialog = new Dialog(act);
    mDialog.setContentView(R.layout.dialog_quickhelp);
    mDialog.setTitle(R.string.help_quickhelp);

    mDialog.setCancelable(true);


    Drawable d = new ColorDrawable(Color.BLACK);
    d.setAlpha(180);
    // A black background at alpha 180 of 255 lets the screen behind show through dimly.
    mDialog.getWindow().setBackgroundDrawable(d);

    mImage = mDialog.findViewById(R.id.quickhelp_imageview);
    mCaption = mDialog.findViewById(R.id.quickhelp_caption);
    mButtonNext = mDialog.findViewById(R.id.quickhelp_button_next);
    mButtonPrev = mDialog.findViewById(R.id.quickhelp_button_previous);
    mCurrentStep = mDialog.findViewById(R.id.quickhelp_step);

    mButtonNext.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (canGoForward()) next();
      }
    });

    mButtonPrev.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (canGoBack()) prev();
      }
    });

    // The first page is drawn after show, using the views looked up above.
    mDialog.show();

    mCurrentPos = 0;
    setStep(mCurrentPos);
  }


}
