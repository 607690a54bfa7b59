/*
 * Lets an object supply its own JSObject form when JSObjectBuilder puts a collection.
 */
package ch.obdero.util;

import com.getcapacitor.JSObject;

public interface JSObjectCreation {
    JSObject asJSObject();
}
