/*
 * Shows modal alert dialogs for result codes, plain messages and confirmations, some running a
 * Runnable when OK is pressed, and some paths first sound a tone when AppSettings.errorSound is
 * on. Result-code dialogs get their text from ResultMessages.getResultMessage and use the
 * framework android.app.AlertDialog, while the message, prepared and confirmation dialogs use the
 * androidx AlertDialog. Overloads that take int ids resolve them to strings through the context's
 * resources and delegate to the String versions. prepareDialog and showPendingDialog share the
 * static dialogBuilder, so a prepared dialog appears only on a later showPendingDialog call, and
 * each prepareDialog replaces the previous builder.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Sık kullanılan dialog gösterme işlemlerini tek bir sınıfta toplar.
 * */
@SuppressWarnings("FieldCanBeLocal")
public class DialogHelper {
    /**
     * Beeps at ToneGenerator volume 100 for 500 ms, and only while AppSettings.errorSound is set.
     */
    private static void playBeep() {
        // Each call builds its own ToneGenerator on the music stream; nothing is cached here, so
        // beeps from back-to-back calls don't share one generator.
        if (AppSettings.errorSound) {
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGen.startTone(ToneGenerator.TONE_DTMF_S, 500);
            // Release is posted to the main looper after 500 ms, the same length as the tone, so
            // the generator is freed once the tone ends; the posted task runs on the main thread
            // whichever thread called playBeep.
            new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 500);
        }
    }
    /** resultCode a göre bilgi mesajını gösterir */
    public static void showResultDialog(Context context, int resultCode) {
        // The beep starts before the dialog is built, so it sounds as the dialog appears; with
        // errorSound off the dialog shows silently.
        playBeep();
        // setCancelable(false) means back presses and outside taps don't close it, so OK is the
        // only way out.
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog13, id) -> dialog13.cancel())
                .setTitle("")
                .setMessage(ResultMessages.getResultMessage(context, resultCode));
        android.app.AlertDialog newDialog = dialog.create();
        newDialog.show();
    }
    /** Run command "then" when the dialog's OK button is pressed */
    public static void showResultDialogThen(Context context, int resultCode, Runnable then) {
        playBeep();
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog12, id) -> {
                    // then runs before cancel, on the click rather than when the dialog is shown;
                    // an exception from it leaves the dialog open because cancel is not reached.
                    then.run();
                    dialog12.cancel();
                })
                .setTitle("")
                .setMessage(ResultMessages.getResultMessage(context, resultCode));
        android.app.AlertDialog newDialog = dialog.create();
        newDialog.show();
    }
    /** Run command "then" when the OK button of the dialog with given message is pressed */
    public static void showTextDialogThen(Context context, String message, Runnable then) {
        playBeep();
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog1, id) -> {
                    // Same order as showResultDialogThen: the action first, then the dialog
                    // closes; a null then fails only on the click.
                    then.run();
                    dialog1.cancel();
                })
                .setTitle("")
                .setMessage(message);
        android.app.AlertDialog newDialog = dialog.create();
        newDialog.show();
    }

    /**
     * Holds the builder from the latest prepareDialog call, along with that call's context; being
     * public and static, other code can configure it before showPendingDialog.
     */
    public static AlertDialog.Builder dialogBuilder;

    /**
     * prepareDialog must run first, since dialogBuilder starts null; each call creates and shows a
     * new dialog from the same builder, so calling it twice shows two dialogs.
     */
    public static void  showPendingDialog() {
        dialogBuilder.create().show();
    }

    /**
     * The int overloads read their ids through context.getResources().getString, so each must be a
     * string resource id, or Resources.NotFoundException is thrown.
     */
    public static void showMessage(Context context, int title, int message) {
        showMessage(context, context.getResources().getString(title), context.getResources().getString(message));
    }

    public static void prepareDialog(Context context, int title, int message, int icon) {
        prepareDialog(context, context.getResources().getString(title), context.getResources().getString(message), icon);
    }

    public static void showMessageWithAction(Context context, int title, int message, Runnable action) {
        showMessageWithAction(context, context.getResources().getString(title), context.getResources().getString(message), action);
    }

    public static void showMessage(Context context, int title, String message)
    {
        showMessage(context, context.getResources().getString(title), message);
    }

    public static void prepareDialog(Context context, int title, String message, int icon)
    {
        prepareDialog(context, context.getResources().getString(title), message, icon);
    }

    public static void showMessageWithAction(Context context, int title, String message, Runnable action)
    {
        showMessageWithAction(context,context.getResources().getString(title), message, action);
    }

    public static void showMessage(Context context, String title, String message)
    {
        // This path uses playAlertTone, a 200 ms tone from one reused generator, rather than the
        // 500 ms playBeep of the result dialogs.
        playAlertTone();
        new AlertDialog.Builder(context)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, (dialog, i) -> dialog.cancel())
            .setTitle(title)
            .setMessage(message)
            .create().show();
    }

    public static void prepareDialog(Context context, String title, String message, int icon) {
        // Replaces any earlier prepared builder; nothing is shown here.
        dialogBuilder = new AlertDialog.Builder(context);
        // toUpperCase() uses the default locale, so under a Turkish locale an i in the title
        // becomes İ.
        dialogBuilder.setCancelable(false)
                .setTitle(title.toUpperCase())
                .setMessage(message)
                .setIcon(icon);
    }

    public static void showMessageWithAction(Context context, String title, String message, Runnable action) {
        playAlertTone();
        new AlertDialog.Builder(context)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, (dialog, i) -> {
                // action runs before the dialog is cancelled, on the OK click, not when the
                // message is shown.
                action.run();
                dialog.cancel();
            })
                .setTitle(title)
                .setMessage(message)
                .create().show();
    }

    public static boolean askConfirmation(Context context, int title, int message, int icon, Runnable ok) {
        return askConfirmation(context, context.getResources().getString(title), context.getResources().getString(message), icon, ok);
    }

    public static boolean askConfirmation(Context context, String title, String message, int icon, Runnable ok) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // A one-element array lets the anonymous listeners write a flag into this method's local,
        // since captured locals must be effectively final.
        final boolean[] result = {false};
        alertDialogBuilder.setCancelable(false)
                .setTitle(title.toUpperCase())
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With ok null, OK only closes the dialog and the flag stays false.
                        if (ok != null) {
                            ok.run();
                            result[0] = true;
                        }
                        dialogInterface.cancel();
                    }
                })
                .setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Abort clears the flag and closes the dialog without running ok.
                        result[0] = false;
                        dialogInterface.cancel();
                    }
                });
        alertDialogBuilder.create().show();
        return result[0];
    }

    /**
     * The tone sounds only while the error sound is on: DTMF tone S for 200 ms at volume 100, the top of the
     * 0–100 range.
     */
    private static void playAlertTone() {
        if (AppSettings.errorSound) {
            // Created on first use and kept in alertToneGenerator, so later alerts reuse the same
            // generator instead of allocating a new one.
            if (alertToneGenerator == null) {
                alertToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            }
            alertToneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 200);
        }
    }

    private static ToneGenerator alertToneGenerator;

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean showConfirm(Context context, int title, String message)
    {
        return showConfirm(context, context.getResources().getString(title), message);
    }

    public static boolean showConfirm(Context context, int title, String message, Runnable ok)
    {
        return showConfirm(context, context.getResources().getString(title), message, ok);
    }

    public static boolean showConfirm(Context context, String title, String message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // This dialog has no negative button, so OK is the only way to close it.
        final boolean[] result = {false};
        alertDialogBuilder.setCancelable(false)
                .setTitle(title.toUpperCase())
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, i) -> {
                    result[0] = true;
                    dialog.cancel();
                });
        alertDialogBuilder.create().show();
        return result[0];
    }

    public static boolean showConfirm(Context context, String title, String message, Runnable ok)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final boolean[] result = {false};
        alertDialogBuilder.setCancelable(false)
            .setTitle(title.toUpperCase())
            .setMessage(message)
            .setPositiveButton(R.string.ok, (dialog, i) -> {
                // ok is called without a null check, so passing null throws on the click; ok runs
                // before the flag is set and the dialog closes.
                ok.run();
                result[0] = true;
                dialog.cancel();
            });
        alertDialogBuilder.create().show();
        return result[0];
    }
}
