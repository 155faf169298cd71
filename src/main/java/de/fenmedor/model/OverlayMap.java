/*
 * Lookups scan the even slots of the overlay array for the key first and fall back to the base map
 * only when none matches, so an overlay pair hides a base entry with an equal key in get. keySet,
 * values and entrySet each build a fresh collection on every call, merging both sources. Every
 * mutator, including setValue on overlay entries, throws UnsupportedOperationException.
 */
package de.fenmedor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Read-only map that overlays key/value pairs, given as an array of
 * alternating keys and values, on top of a base map. Modifications are not
 * supported.
 */
public class OverlayMap implements Map {

    /**
     * Keys sit at even indexes and each key's value at the next odd index; the array passed in is
     * held as is, not copied.
     */
    private Object keyValues[]; // overlay information is stored here
    /**
     * Never null after construction: a null base becomes Collections.EMPTY_MAP, so the methods
     * below need no null checks.
     */
    private Map baseMap;

    public OverlayMap(Map baseMap, Object keyValues[]) {

        // An odd length would leave a key without a value: with length 3, a match on the key at
        // index 2 would make get read index 3.
        if (keyValues.length % 2 == 1) // must be even
        {
            throw new IllegalArgumentException("number of keys and values must be even");
        }

        this.keyValues = keyValues;
        this.baseMap = (baseMap == null) ? Collections.EMPTY_MAP : baseMap;

    }


    /**
     * Two overlay pairs (length 4) over a three-entry base give 4/2 + 3 = 5.
     */
    public int size() {
        return keyValues.length / 2 + baseMap.size();
    }

    public boolean isEmpty() {
        if ((keyValues.length == 0) && baseMap.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Overlay keys are compared by calling equals on the array element, and the base map answers
     * only if no overlay key matches.
     */
    public boolean containsKey(Object key) {
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i].equals(key)) {
                return true;
            }
        }

        return baseMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        // Starts at 1 and steps by 2, so only value slots are compared.
        for (int i = 1; i < keyValues.length; i += 2) {
            if (keyValues[i].equals(value)) {
                return true;
            }
        }

        return baseMap.containsValue(value);
    }

    /**
     * The first matching overlay key wins, so with the pairs "a",1,"a",2 get("a") returns 1.
     */
    public Object get(Object key) {
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i].equals(key)) {
                return keyValues[i + 1];
            }
        }

        return baseMap.get(key);

    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException("modifiction not supported");
    }

    public Object remove(Object key) {
        throw new UnsupportedOperationException("modifiction not supported");
    }

    public void putAll(Map t) {
        throw new UnsupportedOperationException("modifiction not supported");
    }

    public void clear() {
        throw new UnsupportedOperationException("modifiction not supported");
    }

    /**
     * Adding overlay keys to the same HashSet as the base keys merges a key present in both into
     * one element.
     */
    public Set keySet() {
        Set s = new HashSet();
        s.addAll(baseMap.keySet());
        for (int i = 0; i < keyValues.length; i += 2) {
            s.add(keyValues[i]);
        }
        return s;
    }

    /**
     * Base values come first, then overlay values in array order.
     */
    public Collection values() {
        List values = new ArrayList();
        values.addAll(baseMap.values());
        for (int i = 1; i < keyValues.length; i += 2) {
            values.add(keyValues[i]);
        }
        return values;
    }


    /**
     * Base entries are added as the base map returns them; each overlay pair becomes an anonymous
     * entry that rejects setValue.
     */
    public Set entrySet() {

        Set s = new HashSet();
        s.addAll(baseMap.entrySet());

        for (int i = 0; i < keyValues.length; i += 2) {
            final Object key = keyValues[i];
            final Object value = keyValues[i + 1];
            s.add(new Map.Entry() {
                public Object getKey() {
                    return key;
                }

                public Object getValue() {
                    return value;
                }

                public Object setValue(Object v) {
                    throw new UnsupportedOperationException("modifiction not supported");
                }

                // equals and hashCode follow the Map.Entry contract, so an overlay entry whose key
                // and value equal a base entry's is stored only once in the HashSet.
                @Override
                public boolean equals(Object oo) {
                    if (!(oo instanceof Map.Entry))
                        return false;
                    Map.Entry e = (Map.Entry) oo;
                    return ((getKey() == null ? e.getKey() == null :
                            getKey().equals(e.getKey())) &&
                            (getValue() == null ? e.getValue() == null :
                                    getValue().equals(e.getValue())));
                }

                @Override
                public int hashCode() {
                    return (getKey() == null ? 0 : getKey().hashCode()) ^
                            (getValue() == null ? 0 : getValue().hashCode());
                }

            });
        }
        return s;
    }

}
