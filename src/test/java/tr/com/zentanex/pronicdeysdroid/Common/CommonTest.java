/*
 * Robolectric tests of the shared helpers. They cover AppSettings saved to and loaded from the
 * application context, GS1 barcode parsing by BarcodeParser, and amount parsing by NumberParser
 * with a comma or a point as the decimal mark.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

import app.constants.ScannerBrand;
import app.constants.TrackingType;
import app.model.Product;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void settingsSurviveSaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.setEndpoint("http://127.0.0.1:8080/");
        AppSettings.lgSetRef = 7;
        AppSettings.pageSize = 50;
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.errorSound = true;
        AppSettings.saveSettings(context);

        // Each saved value is overwritten with a different one before loading, so the asserts can
        // only pass if loadSettings really read them back.
        AppSettings.setEndpoint("demo/");
        AppSettings.lgSetRef = 1;
        AppSettings.pageSize = 20;
        AppSettings.errorSound = false;
        AppSettings.loadSettings(context);

        assertEquals("http://127.0.0.1:8080/", AppSettings.getEndpoint());
        // For this address the API URL is the endpoint unchanged.
        assertEquals("http://127.0.0.1:8080/", AppSettings.getApiUrl());
        assertEquals(7, AppSettings.lgSetRef);
        assertEquals(50, AppSettings.pageSize);
        assertEquals(ScannerBrand.Newland, AppSettings.scannerBrand);
        assertTrue(AppSettings.errorSound);
    }

    @Test
    public void gs1BarcodeIsReadByItsApplicationIdentifiers() throws Exception {
        // Made up of the "]C1" symbology prefix, AI 01 with a 14-digit GTIN, AI 17 for the expiry
        // date 251231 (yyMMdd), AI 10 for the lot "LOT-7" ended by the group separator, AI 3102
        // whose 001250 with two implied decimals gives 12.5, and AI 21 for the serial.
        Product product = BarcodeParser.parse("]C10108690000000017" + "17251231" + "10LOT-7\u001D" + "3102001250" + "21SER9");

        assertEquals("08690000000017", product.ean);
        assertEquals("LOT-7", product.lot);
        assertEquals("SER9", product.serial);
        assertEquals(12.5, product.depth, 0.0001);
        // The expiry is turned back into yyMMdd to compare it, which avoids depending on the time
        // zone of the stored Date.
        assertEquals("251231", new SimpleDateFormat("yyMMdd").format(product.expiryDate));
        // the serial wins over the lot and the EAN
        assertEquals("SER9", product.getCode());
        assertEquals(TrackingType.SerialNumber, product.getType());

        // The printed form puts each AI in parentheses; with no serial present, the lot "L1"
        // becomes the code.
        Product printed = BarcodeParser.parse("(01)08690000000017(10)L1");
        assertEquals("L1", printed.getCode());
    }

    @Test
    public void textWithoutApplicationIdentifiersStaysAsItIs() {
        assertEquals("8690000000017", BarcodeParser.parse("8690000000017").getCode());
        assertEquals("LOC-A1", BarcodeParser.parse("LOC-A1").getCode());
        // an AI that runs short of its length is no GS1 barcode either
        assertEquals("0186900", BarcodeParser.parse("0186900").getCode());
    }

    @Test
    public void typedAmountsAreReadWithCommaOrPoint() {
        assertEquals(1.5, NumberParser.parseDouble("1,5"), 0);
        assertEquals(2.25, NumberParser.parse("2.25"), 0);
        // Text that is not a number gives NaN rather than an exception.
        assertTrue(Double.isNaN(NumberParser.parseDouble("x")));
    }
}
