/*
 * Wraps a single JSObject in a fluent builder: each put writes into it and returns the builder so
 * calls chain, and build hands back that same object.
 */
package ch.obdero.util;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Collection;

public class JSObjectBuilder {
    /**
     * build returns this instance itself, so puts made after build still change the object already
     * returned.
     */
    private JSObject jsonObject = new JSObject();

    public JSObjectBuilder put(final String key, final String value) {
        jsonObject.put(key, value);
        return this;
    }

    public JSObjectBuilder put(final String key, final int value) {
        jsonObject.put(key, value);
        return this;
    }

    public JSObjectBuilder put(final String key, final boolean value) {
        jsonObject.put(key, value);
        return this;
    }

    public JSObjectBuilder put(final String key, final double value) {
        jsonObject.put(key, value);
        return this;
    }

    /**
     * A null value leaves the key absent rather than storing null.
     */
    public JSObjectBuilder putIfNotNull(final String key, final Double value) {
        if (value != null)
            jsonObject.put(key, value.doubleValue());
        return this;
    }

    public JSObjectBuilder put(final String key, final JSObject value) {
        jsonObject.put(key, value);
        return this;
    }

    public JSObjectBuilder put(final String key, final JSArray value) {
        jsonObject.put(key, value);
        return this;
    }

    /**
     * Elements implementing JSObjectCreation are converted through asJSObject; all other elements
     * go into the array unchanged.
     */
    public JSObjectBuilder put(final String key, final Collection<Object> value) {
        JSArray jsArray = new JSArray();
        for (Object object : value) {
            if (object instanceof JSObjectCreation) {
                jsArray.put(((JSObjectCreation) object).asJSObject());
            } else {
                jsArray.put(object);
            }
        }
        jsonObject.put(key, jsArray);
        return this;
    }

    public JSObject build() {
        return jsonObject;
    }
}
