package com.nortetix.fmkit;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Similar to a java.util.Map except that key names are case insensitive AND 
 * can return the original key name in its case preserved form.
 * <p>For instance, if you put a key named 'Foo' in, and then ask for key 'fOo', 
 * a normal map will return null.  However, CaseInsensitiveMap will return the value
 * associated with 'Foo'.  If you request a keySet, CaseInsensitiveMap will return
 * a set that contains the original 'Foo'.
 */
public class CaseInsensitiveMap<V> implements Map<String, V>, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CaseInsensitiveMap.class.getName());
    /**
     * The target map, which is the one that actually holds the key value pairs.
     * The key is always lowercased prior to insertion to make it case insensitive.
     */
    private final Map<String, V> lower;
    /**
     * Returns the live backing map, not a copy; the copy constructor reads it through this.
     */
    protected Map<String, V> getLower() {
        return lower;
    }

    /**
     * Used to return the original key name.
     * Keys are lowercased, and this allows you to lookup what the key name's case
     * should be.
     */
    private final Map<String, String> originalKeyNameByLowercaseName;

    protected Map<String, String> getOriginalKeyNameByLowercaseName() {
        return originalKeyNameByLowercaseName;
    }

    /**
     * Copy constructor.
     */
    public CaseInsensitiveMap(CaseInsensitiveMap<V> map) {
        // New HashMaps, so later puts and removes on either map do not affect the other; the
        // values themselves are shared.
        this.lower = new HashMap<String, V>(map.getLower());
        this.originalKeyNameByLowercaseName = new HashMap<String, String>(
                map.getOriginalKeyNameByLowercaseName());
    }

    /**
     * Default constructor.
     */
    public CaseInsensitiveMap() {
        originalKeyNameByLowercaseName = new HashMap<String, String>();
        lower = new HashMap<String, V>();
    }

    /**
     * Null passes through as null, so a null key is stored and found under null; any other key
     * uses its toString() lowercased in the default locale.
     */
    private String toLowerCase(Object key) {
        if (key == null) {
            return null;
        }
        return key.toString().toLowerCase();
    }

    /**
     * @see java.util.Map#size()
     */
    public int size() {
        return lower.size();
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        return lower.isEmpty();
    }

    /**
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean containsKey(Object key) {
        return lower.containsKey(toLowerCase(key));
    }

    /**
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        return lower.containsValue(value);
    }

    /**
     * @see java.util.Map#get(java.lang.Object)
     */
    public V get(Object key) {
        return lower.get(toLowerCase(key));
    }

    /**
     * Returns the value for the key, or defaultValue if there is none.
     */
    public V get(Object key, V defaultValue) {
        V result = lower.get(toLowerCase(key));
        // A key explicitly mapped to null also yields defaultValue.
        return result == null ? defaultValue : result;

    }

    /**
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public V put(String key, V value) {
        String lowerKey = toLowerCase(key);
        // Both maps share the lowercase key. Putting 'FOO' after 'Foo' replaces the value and the
        // remembered spelling, and size stays 1.
        originalKeyNameByLowercaseName.put(lowerKey, key);
        return lower.put(lowerKey, value);
    }

    /**
     * @see java.util.Map#remove(java.lang.Object)
     */
    public V remove(Object key) {
        String lowerKey = toLowerCase(key);
        // Removes from both maps so keySet() never reports a key that get() cannot find.
        originalKeyNameByLowercaseName.remove(lowerKey);
        return lower.remove(lowerKey);
    }

    /**
     * @see java.util.Map#clear()
     */
    public void clear() {
        originalKeyNameByLowercaseName.clear();
        lower.clear();
    }

    /**
     * Returns a copy of the keys in their original case.
     */
    public Set<String> keySet() {
        // A fresh set, so adding or removing here does not change the map.
        return new HashSet<String>(originalKeyNameByLowercaseName.values());
    }

    public Collection<V> values() {
        return lower.values();
    }

    /**
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map<? extends String, ? extends V> map) {
        for (Entry<? extends String, ? extends V> eachEntry : map.entrySet()) {
            put(eachEntry.getKey(), eachEntry.getValue());
        }
    }

    private class CaseInsensitiveEntry implements Entry<String, V> {

        private final Entry<String, V> lowerEntry;

        public CaseInsensitiveEntry(Entry<String, V> lowerEntry) {
            this.lowerEntry = lowerEntry;
        }

        public String getKey() {
            // The spelling is looked up at call time, so a later put with different case changes
            // what this returns.
            return originalKeyNameByLowercaseName.get(lowerEntry.getKey());
        }

        public V getValue() {
            return lowerEntry.getValue();
        }

        public V setValue(V value) {
            // Goes through put so both maps stay in step.
            return put(getKey(), value);
        }
    }

    /**
     * @see java.util.Map#entrySet()
     */
    public Set<Entry<String, V>> entrySet() {
        // A snapshot set; adding to or removing from it leaves the map unchanged.
        Set<Entry<String, V>> result = new HashSet<Entry<String, V>>(size());
        for (Entry<String, V> eachLowerEntry : lower.entrySet()) {
            result.add(new CaseInsensitiveEntry(eachLowerEntry));
        }
        return result;
    }
}
