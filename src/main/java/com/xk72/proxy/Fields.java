/*
 * Keeps header fields as name-value pairs in one list, so arrival order and repeated names
 * survive. Each lookup walks the whole list, comparing names ignoring case. getField returns the
 * first match, getFieldValues returns all of them, and setField collapses repeats into one entry.
 */
package com.xk72.proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Header fields in the order they arrived; names are matched ignoring case.
 */
public class Fields {

    /**
     * Each entry is {name, value}, with the name kept in the case it was given.
     */
    private final List<String[]> fields = new ArrayList<String[]>();

    public final String getField(String name) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    /**
     * Returns -1 when the field is missing or not a number.
     */
    public final long getLongField(String name) {
        String value = getField(name);
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; "abc" or "" gives -1, as does a
            // missing field.
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public final String[] getFieldValues(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        // Returns an empty array, never null, when no field matches.
        return values.toArray(new String[0]);
    }

    public final List<String[]> getFields() {
        // This is the live list, so a caller's changes alter this header directly.
        return fields;
    }

    public final void addField(String name, String value) {
        fields.add(new String[]{name, value});
    }

    /**
     * Replaces the first field of that name, dropping any others, or adds it at the end.
     */
    public final void setField(String name, String value) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i)[0].equalsIgnoreCase(name)) {
                // The existing spelling of the name is kept: setField("host", "b") over "Host: a"
                // leaves "Host: b".
                fields.set(i, new String[]{fields.get(i)[0], value});
                // Later duplicates are removed, so [A:1, B:2, a:3] with setField("A", "9") becomes
                // [A:9, B:2].
                for (Iterator<String[]> it = fields.listIterator(i + 1); it.hasNext(); ) {
                    if (it.next()[0].equalsIgnoreCase(name)) {
                        it.remove();
                    }
                }
                return;
            }
        }
        addField(name, value);
    }

    public final void removeField(String name) {
        fields.removeIf(field -> field[0].equalsIgnoreCase(name));
    }

    public final String getHost() {
        return getField("Host");
    }

    public final void setHost(String host) {
        setField("Host", host);
    }
}
