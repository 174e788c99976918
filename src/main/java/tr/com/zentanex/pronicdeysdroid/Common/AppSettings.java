package tr.com.zentanex.pronicdeysdroid.Common;

import android.content.Context;

import app.constants.ScannerBrand;
import app.services.monitor.ConnectionMonitor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class for application settings.
 */
public class AppSettings {

    // "demo/" means the built-in server URL is used
    private static String endpoint = "demo/";
    private static String serverUrl = "http://203.0.113.10:9090/";

    public static int lgSetRef = 1;

    public static int pageSize = 20;

    public static ScannerBrand scannerBrand;

    public static ConnectionMonitor scanner;

    public static Boolean errorSound = false;

    // The system property demo.server.url points demo mode at another server, e.g. a stand-in
    public static String getServerUrl(){
        return System.getProperty("demo.server.url", serverUrl);
    }

    // Set the current endpoint for the API
    public static String setEndpoint(String value) {
        endpoint = value;
        return endpoint;
    }

    // Get API endpoint
    public static String getEndpoint() {
        return endpoint;
    }

    // Load app settings from the private settings file
    public static void loadSettings(Context context) {

        scannerBrand = ScannerBrand.None;

        try {
            // Load the settings file
            FileInputStream fileInputStream = context.openFileInput("Settings");

            // Read the file using a buffered reader
            java.io.InputStreamReader inputStreamReader = new java.io.InputStreamReader(fileInputStream);
            java.io.BufferedReader bufferedReader = new java.io.BufferedReader(inputStreamReader);

            // Get settings data
            String endpoint = bufferedReader.readLine();
            String lgSetRef = bufferedReader.readLine();
            String pageSize = bufferedReader.readLine();
            String scannerBrand = bufferedReader.readLine();
            String errorSound = bufferedReader.readLine();

            // Set settings data
            if (endpoint != null) AppSettings.endpoint = endpoint;
            if (lgSetRef != null) AppSettings.lgSetRef = Integer.parseInt(lgSetRef.trim());
            if (pageSize != null) AppSettings.pageSize = Integer.parseInt(pageSize.trim());
            if (scannerBrand != null) AppSettings.scannerBrand = ScannerBrand.valueOf(scannerBrand);
            if (errorSound != null) AppSettings.errorSound = Boolean.parseBoolean(errorSound);

            // Close the fileInputStream
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Save app settings to the private settings file
    public static void saveSettings(Context context) {

        try (FileOutputStream fileOutputStream = context.openFileOutput("Settings", Context.MODE_PRIVATE)) {
            // Write data to the file
            fileOutputStream.write(
                    String.format("%1$s\n%2$d\n%3$d\n%4$s\n%5$b", endpoint, lgSetRef, pageSize, scannerBrand.getLabel(), errorSound).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // API endpoint for calling web methods
    public static String getApiUrl() {
        return endpoint.equals("demo/") ? getServerUrl() : endpoint;
    }
}
