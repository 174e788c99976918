/*
 * Plain holder pairing a JSONObject with two int values; json starts as null.
 */
package app.orders.model;

import org.json.JSONObject;

public class ResponsePayload {

    public JSONObject json;
    public int status;
    public int code;
}
