package org.cyrelin.ampliconseq.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Sample sheet rows held under their dataset (barcode) ID. The sheet is a tab-separated file
 * whose first line names the columns; the ID column is required, and Sample, Patient and
 * Sample type are read when present.
 */
public class SampleMetadata extends Metadata
{
    private static final String ID_FIELD = "ID";
    private static final String SAMPLE_FIELD = "Sample";

    public SampleMetadata(File file) throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            String line = reader.readLine();
            String[] fields = (line == null) ? new String[0] : line.split("\t", -1);
            int idColumn = ArrayUtils.indexOf(fields, ID_FIELD);
            if (idColumn == -1)
            {
                throw new IllegalStateException(ID_FIELD + " column not found in file " + file.getName());
            }
            setFields(fields);
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().isEmpty()) continue;
                String[] values = line.split("\t", -1);
                try
                {
                    addValues(values[idColumn], values, false);
                }
                catch (IllegalStateException e)
                {
                    throw new IllegalStateException(e.getMessage() + " in file " + file.getName(), e);
                }
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Returns the sample of the dataset, or null when the dataset is not in the sheet or has no
     * sample.
     */
    public String getSample(String id)
    {
        String sample = getValue(id, SAMPLE_FIELD);
        return sample.isEmpty() ? null : sample;
    }

    public boolean isFieldPopulated(String field)
    {
        for (String id : getKeys())
        {
            if (!getValue(id, field).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Maps each sample to its datasets among the given IDs, in the given order, so the first ID
     * of a sample is its primary one. IDs without a sample are left out.
     */
    public Map<String, List<String>> createSampleDatasetIdMapping(Collection<String> ids)
    {
        Map<String, List<String>> mapping = new LinkedHashMap<>();
        for (String id : ids)
        {
            String sample = getSample(id);
            if (sample != null)
            {
                mapping.computeIfAbsent(sample, s -> new ArrayList<>()).add(id);
            }
        }
        return mapping;
    }

    /**
     * Joins the distinct non-empty values of the field over the given IDs, in order of first
     * appearance.
     */
    public String getConcatenatedUniqueValues(List<String> ids, String field, String separator)
    {
        Set<String> values = new LinkedHashSet<>();
        for (String id : ids)
        {
            String value = getValue(id, field);
            if (!value.isEmpty()) values.add(value);
        }
        return String.join(separator, values);
    }
}
