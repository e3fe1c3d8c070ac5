/*
 * Walks every key of the given JSON object and calls put with that key and the value from opt. A
 * JSONException on one key is printed and the loop continues with the next key.
 */
package ru.obsator.taxiv2clientmain;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUtils {
    private void mergeJSONObjects(JSONObject json) {

        Iterator it = json.keys();

        while (it.hasNext()) {
            String key = (String) it.next();
            try {
                JSONObject mJSONObject = null;
                mJSONObject.put(key, json.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
