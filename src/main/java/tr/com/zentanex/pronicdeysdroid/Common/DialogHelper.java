package tr.com.zentanex.pronicdeysdroid.Common;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Sık kullanılan dialog gösterme işlemlerini tek bir sınıfta toplar.
 * */
public class DialogHelper {
    /**
     * Beeps at ToneGenerator volume 100 for 500 ms, and only while AppSettings.errorSound is set.
     */
    private static void playBeep() {
        if (AppSettings.errorSound) {
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGen.startTone(ToneGenerator.TONE_DTMF_S, 500);
            new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 500);
        }
    }
    /** resultCode a göre bilgi mesajını gösterir */
    public static void showResultDialog(Context context, int resultCode) {
        playBeep();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog13, id) -> dialog13.cancel())
                .setTitle("")
                .setMessage(ResultMessages.getResultMessage(context, resultCode));
        AlertDialog newDialog = dialog.create();
        newDialog.show();
    }
    /** Run command "then" when the dialog's OK button is pressed */
    public static void showResultDialogThen(Context context, int resultCode, Runnable then) {
        playBeep();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog12, id) -> {
                    then.run();
                    dialog12.cancel();
                })
                .setTitle("")
                .setMessage(ResultMessages.getResultMessage(context, resultCode));
        AlertDialog newDialog = dialog.create();
        newDialog.show();
    }
    /** Run command "then" when the OK button of the dialog with given message is pressed */
    public static void showTextDialogThen(Context context, String message, Runnable then) {
        playBeep();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog1, id) -> {
                    then.run();
                    dialog1.cancel();
                })
                .setTitle("")
                .setMessage(message);
        AlertDialog newDialog = dialog.create();
        newDialog.show();
    }
}
