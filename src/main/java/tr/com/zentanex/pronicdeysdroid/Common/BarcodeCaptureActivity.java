package tr.com.zentanex.pronicdeysdroid.Common;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Barkod okutmak için kullanılan CaptureActivity sınıfı
 */
public class BarcodeCaptureActivity extends CaptureActivity {
}
