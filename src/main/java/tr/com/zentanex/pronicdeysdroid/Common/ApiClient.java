/*
 * Sends requests to the server at AppSettings' API URL and turns each JSON reply into a
 * ConfigEntry built from its Result, Data and Message fields. Before any request, an unset static
 * accessToken makes the client call authenticate, which posts a password-grant form to "token" and
 * stores the returned access_token. Later requests send that token as a Bearer header. postForm
 * and postFormWithBody build a query string from NameValue pairs and pass it through get or
 * requestBytes.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import app.model.Setting;
import app.orders.model.ConfigEntry;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private static String accessToken;
    // The server that issued accessToken; another server gets a token of its own.
    private static String tokenAddress;
    public static ConfigEntry tryConnection(String address) throws IOException, JSONException {
        // "demo/" is swapped for AppSettings' server URL, and any other address is used as given.
        // The base is joined to the path by plain concatenation, so it needs its trailing slash.
        String baseAddress = address.equals("demo/") ? AppSettings.getServerUrl() : address;
        useServer(baseAddress);

        String settingAddress = String.format("%1$s%2$s", baseAddress, "setting/tryconnection?app=Deys.Droid");
        URL url = new URL(settingAddress);

        return executeRequest(url, "POST");
    }

    public static ConfigEntry get(String target, String verb) throws IOException, JSONException {
        String address = AppSettings.getApiUrl();
        useServer(address);
        String settingAddress = String.format("%1$s%2$s", address, target);
        URL url = new URL(settingAddress);

        return executeRequest(url, verb);
    }

    public static ConfigEntry requestBytes(String target, String verb, byte[] requestBody) throws IOException, JSONException {
        String address = AppSettings.getApiUrl();
        useServer(address);
        String settingAddress = String.format("%1$s%2$s", address, target);
        URL url = new URL(settingAddress);

        return executeRequestWithBody(url, verb, requestBody);

    }

    public static ConfigEntry postForm(String target, NameValue[] nameValues) throws IOException, JSONException {
        String queryParams = "";

        if(nameValues != null && nameValues.length > 0) {
            for (NameValue nameValue : nameValues) {
                // The separator is added before every pair but the first. Only values are encoded,
                // so a=1 and b="x y" give "a=1&b=x+y".
                queryParams = queryParams.isEmpty() ? queryParams : queryParams + "&";
                queryParams += nameValue.getName() + "=" + encodeValue(nameValue.getName(), nameValue.getValue());
            }
        }

        // With a null or empty array the target is used unchanged.
        String requestUrl = !queryParams.isEmpty() ? target + "?" + queryParams : target;

        // The pairs travel in the URL even though the verb is POST, because executeRequest writes
        // no body.
        return get(requestUrl,"POST");
    }

    public static ConfigEntry postFormWithBody(String target, NameValue[] nameValues, byte[] requestBody) throws IOException, JSONException {
        String queryParams = "";

        if(nameValues != null && nameValues.length > 0) {
            for (NameValue nameValue : nameValues) {
                queryParams = queryParams.isEmpty() ? queryParams : queryParams + "&";
                queryParams += nameValue.getName() + "=" + encodeValue(nameValue.getName(), nameValue.getValue());
            }
        }

        String requestUrl = !queryParams.isEmpty() ? target + "?" + queryParams : target;

        return requestBytes(requestUrl,"POST", requestBody);
    }

    /**
     * The same calls for the screens that read the reply as a Setting: success is Result, data
     * is Data and message is Message.
     */
    public static Setting postWithParams(String target, NameValuePair[] nameValuePairs) throws IOException, JSONException {
        return toSetting(postForm(target, toNameValues(nameValuePairs)));
    }

    public static Setting postWithParamsAndBody(String target, NameValuePair[] nameValuePairs, byte[] requestBody) throws IOException, JSONException {
        return toSetting(postFormWithBody(target, toNameValues(nameValuePairs), requestBody));
    }

    public static Setting sendRequest(String target, String verb) throws IOException, JSONException {
        return toSetting(get(target, verb));
    }

    private static NameValue[] toNameValues(NameValuePair[] nameValuePairs) {
        if (nameValuePairs == null)
            return null;

        NameValue[] nameValues = new NameValue[nameValuePairs.length];
        for (int i = 0; i < nameValuePairs.length; i++)
            nameValues[i] = new NameValue(nameValuePairs[i].getName(), nameValuePairs[i].getValue());
        return nameValues;
    }

    public static Setting toSetting(ConfigEntry entry) {
        Setting setting = new Setting();
        setting.success = entry.success;
        setting.data = entry.data;
        setting.message = entry.message;
        return setting;
    }

    public static ConfigEntry executeRequest(URL url, String verb) throws IOException, JSONException {
        ConfigEntry entry = new ConfigEntry();

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Once set, the token is reused by every later request in the process.
        if(accessToken == null || accessToken == "")
            authenticate();

        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestMethod(verb);
        connection.connect();

        // For error status codes getInputStream throws an IOException, so a failed HTTP reply
        // surfaces as an exception and never as a ConfigEntry.
        String responseData = readStream(connection.getInputStream());
        JSONObject jsonObject = new JSONObject(responseData);

        // A missing Result or Message field throws JSONException, while Data may hold any JSON
        // value.
        entry.success = jsonObject.getBoolean("Result");
        entry.data = jsonObject.get("Data");
        entry.message = jsonObject.getString("Message");

        return entry;
    }

    public static ConfigEntry executeRequestWithBody(URL url, String verb, byte[] requestBody) throws IOException, JSONException {
        ConfigEntry entry = new ConfigEntry();
        HttpURLConnection connection = null;

        connection = (HttpURLConnection)url.openConnection();

        if(accessToken == null || accessToken == "")
            authenticate();

        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestMethod(verb);
        connection.setDoOutput(true);
        connection.connect();

        // The body is written only when it has at least one byte.
        if (requestBody != null && requestBody.length > 0) {
            OutputStream os = connection.getOutputStream();
            os.write(requestBody);
            os.close();
        }

        String responseData = readStream(connection.getInputStream());
        JSONObject jsonObject = new JSONObject(responseData);

        entry.success = jsonObject.getBoolean("Result");
        entry.data = jsonObject.get("Data");
        entry.message = jsonObject.getString("Message");

        return entry;
    }

    static String readStream(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        try (BufferedReader reader = new BufferedReader(isr)) {
            String line = "";
            String result = "";
            // readLine drops the line breaks, so a reply spread over several lines is joined into one
            // string before it is parsed.
            while ((line = reader.readLine()) != null)
                result += line;

            return result;
        }
    }

    private static String encodeValue(String name, String value) {
        try {
            // Parametre değerleri URL kodlanarak gönderilir.
            if (value != null)
                return URLEncoder.encode(value, "UTF-8");

            // A null value comes back as null, and the concatenation in the caller then writes it
            // into the query as "name=null".
            return value;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }
    }

    /**
     * Unlike the loops in postForm, this encodes names as well as values.
     */
    private static String encodeForm(List<NameValue> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValue pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    private static void useServer(String address) {
        if (!address.equals(tokenAddress)) {
            accessToken = null;
            tokenAddress = address;
        }
    }

    private static void authenticate() throws IOException, JSONException {
        String address = tokenAddress;
        String settingAddress = String.format("%1$s%2$s", address, "token");
        URL url = new URL(settingAddress);

        List<NameValue> nameValues = new ArrayList<>();
        nameValues.add(new NameValue("grant_type", "password"));
        nameValues.add(new NameValue("username", "YOUR_USERNAME"));
        nameValues.add(new NameValue("password", "YOUR_PASSWORD"));

        String body = encodeForm(nameValues);
        byte[] bodyBytes = body.getBytes(Charset.forName("UTF-8"));
        int len = bodyBytes.length;

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty( "Content-Length", Integer.toString(len));

        //Send request
        try ( DataOutputStream wr = new DataOutputStream( connection.getOutputStream()))
        {
            wr.write(bodyBytes);
        }

        connection.connect();

        String responseData = readStream(connection.getInputStream());
        JSONObject jsonObject = new JSONObject(responseData);

        // If access_token is missing, the JSONException leaves accessToken unset, so the next
        // request tries to authenticate again.
        accessToken = jsonObject.getString("access_token");
    }
}
