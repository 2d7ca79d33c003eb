// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;

/** Tagged values on an item or entity, kept by key. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * The value is kept as given, not converted to the type's primitive form.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public void remove(NamespacedKey key) { values.remove(key); }

    /** The raw values, for copying and saving. */
    public Map<NamespacedKey, Object> getValues() { return values; }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }

    @Override
    public int hashCode() { return Objects.hash(values); }
}
