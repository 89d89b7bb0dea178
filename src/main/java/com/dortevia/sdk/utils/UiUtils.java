package com.dortevia.sdk.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevia.sdk.managers.DorteviaManager;

public class UiUtils {

    /**
     * Easily style a text view
     *
     * @param view        View to style
     * @param text        View's text representation
     * @param id          Id to assign to view
     * @param bottomSpace space on the bottom of the view
     */
    public static TextView styleTextView(TextView view, String text, int id, int bottomSpace) {
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topParams.setMargins(0, 0, 0, bottomSpace);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setId(id);
        topParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(topParams);

        return view;
    }

    /**
     * Converts dp units to px units.
     */
    public static float dpToPx(final float dp) {
        return dp * (DorteviaManager.getInstance().getContext().getResources()
                .getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Create list dialog that pops up on the current screen
     */
    public static AlertDialog.Builder createListDialog(String titleText, String[] listItems,
                                                       DialogInterface.OnClickListener dialogListener) {
        return new AlertDialog.Builder(DorteviaManager.getInstance().getActivity())
                .setTitle(titleText)
                .setItems(listItems, dialogListener)
                .setCancelable(true);
    }

    /**
     * Set the gravity of an existing dialog
     */
    public static void setDialogGravity(AlertDialog dialog, int gravity) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = gravity;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
    }

    public static boolean isDialogShowing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

}
