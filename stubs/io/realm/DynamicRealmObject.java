/* Stand-in for io.realm.DynamicRealmObject (realm-java); only migrations use it, and they never run here. */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject {

    private final Map<String, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String fieldName) { return (T) values.get(fieldName); }
    public void set(String fieldName, Object value) { values.put(fieldName, value); }
}
