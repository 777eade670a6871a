package org.cyrelin.ampliconseq.util;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IntervalUtils
{
    /**
     * Reads an interval list: lines starting with "@" are header lines, and every other line is
     * tab-separated chromosome, start, end, strand ("+" or "-") and name, with 1-based inclusive
     * coordinates.
     */
    public static List<Interval> readIntervalFile(File file)
    {
        List<Interval> intervals = new ArrayList<>();
        try (BufferedReader reader = IOUtil.openFileForBufferedReading(file))
        {
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith("@") || line.trim().isEmpty()) continue;
                String[] fields = line.split("\t", -1);
                intervals.add(new Interval(fields[0], Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), fields[3].equals("-"), fields[4]));
            }
        }
        catch (IOException e)
        {
            throw new RuntimeIOException(e);
        }
        return intervals;
    }
}
