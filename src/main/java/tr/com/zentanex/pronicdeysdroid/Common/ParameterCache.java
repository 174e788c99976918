/*
 * Keeps server parameters in a static map from PARAMETERREF to integer VALUE. loadParameters
 * fetches them all with a GET to "parameter/getall" on a background thread and fills the map on
 * the main thread. getParameter reads the map, so it must run only after a load has finished and
 * only for keys present: a null map or a missing key throws NullPointerException.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.model.Setting;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class ParameterCache {

    private static Map<Integer, Integer> parameterValues;

    public static int getParameter(int key) {
        return parameterValues.get(key);
    }

    public static void loadParameters() {
        new ParameterLoader().execute();
    }

    private static class ParameterLoader extends AsyncTask<Integer, Void, Setting> {

        @SuppressLint("UseSparseArrays")
        @Override
        protected Setting doInBackground(Integer... integers) {
            // If the request throws, this empty Setting is returned instead.
            Setting setting = new Setting();
            try {
                setting = ApiClient.sendRequest("parameter/getall", "GET");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return setting;
        }

        @Override
        protected void onPostExecute(Setting setting) {
            if (setting.success) {
                if (setting.data != null) {
                    // The map is replaced only after a successful response with data. A
                    // JSONException partway through leaves the new map partly filled.
                    parameterValues = new HashMap<>();
                    JSONArray jsonArray = (JSONArray) setting.data;
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // VALUE must be integer text; a NumberFormatException is not caught
                            // here.
                            parameterValues.put(jsonObject.getInt("PARAMETERREF"), Integer.parseInt(jsonObject.getString("VALUE")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
