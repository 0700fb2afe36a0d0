package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.monitor.setting.ErrorDialog;

import com.renbevik.smartviewer.R;

/**
 * Static helpers for toasts, message dialogs, titled AlertDialog builders and dp/px conversion.
 */
public class DialogUtils {

    /**
     * Display a toast popup message.
     *
     * @param context The context needed (either an Activity or the whole application's).
     * @param textId The id for the message to be displayed.
     */
    public static void showToast(Context context, int textId) {
        Toast toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Display a message dialog.
     *
     * @param activity The calling activity needed for the creation of a new dialog.
     * @param textId The id for the message to be displayed.
     */
    public static void showMessageRes(Activity activity, int textId) {
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.showError(activity, 0, textId);
    }

    /**
     * Display a message dialog.
     *
     * @param activity The calling activity needed for the creation of a new dialog.
     * @param textStr The content of the message to be displayed.
     */
    public static void showMessageText(Activity activity, String textStr) {
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.showMessage(activity, 0, textStr);
    }

    /**
     * Display a message dialog with a title.
     *
     * @param activity The calling activity needed for the creation of a new dialog.
     * @param titleId The id for the title of the dialog.
     * @param messageId The id for the message to be displayed.
     */
    public static void showDialog(Activity activity, int titleId, int messageId) {

        ErrorDialog errorDialog = new ErrorDialog();
        // The message id is resolved to text here because showMessage takes a string, while the
        // title stays a resource id.
        String messageStr = activity.getResources().getString(messageId);
        errorDialog.showMessage(activity, titleId, messageStr);
    }

    /**
     * Applies the gradient background and white text to the alert dialog buttons.
     *
     * @param dialog The alert dialog.
     */
    public static void beautifyButtons(AlertDialog dialog, Context context) {
        Log.d("r", "beautifyButtons");

        // getButton returns null for a button the dialog does not have, and before the dialog is
        // shown, so call this after show().
        Button confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        Button ignoreButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        Resources resources = context.getResources();

        Drawable buttonDrawable = null;
        try {
            // The two-argument getDrawable with a theme exists from Lollipop on; earlier versions
            // only have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                buttonDrawable = resources.getDrawable(R.drawable.button_gradient_basic, null);
            else
                buttonDrawable = resources.getDrawable(R.drawable.button_gradient_basic);
        } catch (Resources.NotFoundException e) {
            Log.e("r", "Cause: "+e.getCause()+"\nMessage: "+e.getMessage());
            // If the drawable is missing, all buttons keep their default look.
            return;
        }

        // There is no null check here, so the dialog must have a positive button.
        confirmButton.setBackground(buttonDrawable);
        confirmButton.setTextColor(Color.WHITE);

        // Each button gets its own copy of the drawable, since bounds and pressed state belong to
        // the drawable.
        if (cancelButton != null) {
            cancelButton.setBackground(buttonDrawable.getConstantState().newDrawable(resources));
            cancelButton.setTextColor(Color.WHITE);
        }

        if (ignoreButton != null) {
            ignoreButton.setBackground(buttonDrawable.getConstantState().newDrawable(resources));
            ignoreButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 3dp at density 1.5 gives
     * 4.5 + 0.5 = 5px.
     */
    public static int dpToPx(Context context, float dp) {
        Log.d("r", "dpToPx");
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static View createTitleView(Activity activity, int resId) {
        // With a null root, the layout attributes on the root of custom_title are not applied. The
        // builder attaches the view.
        View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title, null);
        TextView titleView = (TextView) customTitle.findViewById(R.id.title);
        titleView.setText(resId);
        return customTitle;
    }

    /**
     * The title is the custom title view rather than the standard dialog title.
     */
    public static AlertDialog.Builder createDialogBuilderWithMessageRes(Activity activity, int titleResId, int messageResId) {
        Log.d("r", "getDialogBuilder");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(createTitleView(activity, titleResId));
        builder.setMessage(messageResId);
        return builder;
    }

    public static AlertDialog.Builder createDialogBuilderWithMessageText(Activity activity, int resId, String msg) {
        Log.d("r", "getDialogBuilder");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(createTitleView(activity, resId));
        builder.setMessage(msg);
        return builder;
    }

    public static AlertDialog.Builder createTitledDialogBuilder(Activity activity, int resId) {
        Log.d("r", "getDialogBuilder, Only Title");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(createTitleView(activity, resId));
        return builder;
    }

    /**
     * Truncates instead of rounding, so 5px at density 1.5 gives 3dp. Converting dp to px and back
     * need not return the start value.
     */
    public static int pxToDp(Context context, int px) {
        Log.d("r", "pxToDp");
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px/density);
    }
}
