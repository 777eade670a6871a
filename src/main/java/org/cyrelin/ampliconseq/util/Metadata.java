package org.cyrelin.ampliconseq.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values of named fields held under a key, for example the Ensembl VEP annotations of each
 * variant or the rows of a sample sheet under their dataset ID.
 */
public class Metadata
{
    private List<String> fields = new ArrayList<>();
    /** Keys are kept in the order they were added. */
    private Map<String, String[]> values = new LinkedHashMap<>();

    public void setFields(String[] fields)
    {
        this.fields = Arrays.asList(fields);
    }

    public boolean hasField(String field)
    {
        return fields.contains(field);
    }

    /**
     * Stores one value per field under the key. When replace is false, a key that is already
     * held is an error.
     */
    public void addValues(String key, String[] values, boolean replace)
    {
        if (!replace && this.values.containsKey(key))
        {
            throw new IllegalStateException("Multiple entries for " + key);
        }
        this.values.put(key, values);
    }

    public Set<String> getKeys()
    {
        return values.keySet();
    }

    /**
     * Returns the value of the field under the key, or an empty string when there is none.
     */
    public String getValue(String key, String field)
    {
        String[] keyValues = values.get(key);
        int index = fields.indexOf(field);
        if (keyValues == null || index == -1 || index >= keyValues.length)
        {
            return "";
        }
        return keyValues[index];
    }
}
