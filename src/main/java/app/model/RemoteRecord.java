/*
 * Syncable record that carries all of its data as one raw JSON object.
 */
package app.model;

import app.data.Syncable;
import org.json.JSONObject;

public class RemoteRecord implements Syncable {

    public JSONObject json;

}
