/*
 * Holds a variant built from an htsjdk VariantContext, from a position with reference and
 * alternate strings, or from rows of a tab-separated file. Ordering, equality and hashing all use
 * chromosome, start, reference bases and the comma-joined alternates; end takes part in none of
 * them.
 */
package org.cyrelin.ampliconseq.variant;

import htsjdk.variant.variantcontext.VariantContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A variant at a position: chromosome, start and end (1-based, inclusive), the reference bases
 * and one or more alternate alleles.
 */
public class Variant implements Comparable<Variant>
{
    /**
     * Header names that readTabularFile requires, matched exactly and with case.
     */
    private static final String[] TABULAR_FILE_COLUMNS = { "Chromosome", "Position", "Ref", "Alt" };

    protected String chromosome;
    protected int start;
    protected int end;
    protected String referenceAllele;
    protected String[] alternateAlleles;

    public Variant(VariantContext vc)
    {
        chromosome = vc.getContig();
        start = vc.getStart();
        end = vc.getEnd();
        referenceAllele = vc.getReference().getBaseString();
        // One entry per alternate allele, in the context's order.
        alternateAlleles = new String[vc.getAlternateAlleles().size()];
        for (int i = 0; i < alternateAlleles.length; i++)
        {
            alternateAlleles[i] = vc.getAlternateAllele(i).getBaseString();
        }
    }

    public Variant(String chromosome, int position, String referenceBases, String alternateBases)
    {
        this.chromosome = chromosome;
        this.start = position;
        // The end covers the reference bases: position 100 with "ACG" gives 102, and a single base
        // gives an end equal to the start.
        this.end = position + referenceBases.length() - 1;
        this.referenceAllele = referenceBases;
        // A comma-containing alternate string stays one entry and getAlternateBases returns it
        // unchanged, so "C,G" here compares and hashes like a context with alternates C and G.
        this.alternateAlleles = new String[] { alternateBases };
    }

    public String getChromosome()
    {
        return chromosome;
    }

    public int getPosition()
    {
        return start;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public String getReferenceBases()
    {
        return referenceAllele;
    }

    /** The alternate alleles, separated by commas where there are several. */
    public String getAlternateBases()
    {
        return String.join(",", alternateAlleles);
    }

    /** For example "chr1:1000 C>T". */
    public String getStringRepresentation()
    {
        return chromosome + ":" + start + " " + referenceAllele + ">" + getAlternateBases();
    }

    @Override
    public boolean equals(Object object)
    {
        // The exact class must match, so a Variant never equals a TargetedAmpliconVariant even
        // when compareTo gives zero.
        if (object == null || object.getClass() != getClass()) return false;
        return compareTo((Variant) object) == 0;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields compareTo uses, so equal variants hash alike.
        return Objects.hash(chromosome, start, referenceAllele, getAlternateBases());
    }

    @Override
    public int compareTo(Variant other)
    {
        // Plain string order, so "chr10" sorts before "chr2".
        int comparison = chromosome.compareTo(other.chromosome);
        if (comparison == 0) comparison = Integer.compare(start, other.start);
        if (comparison == 0) comparison = referenceAllele.compareTo(other.referenceAllele);
        // Alternates compare as their joined string, so the order of several alleles matters.
        if (comparison == 0) comparison = getAlternateBases().compareTo(other.getAlternateBases());
        return comparison;
    }

    @Override
    public String toString()
    {
        return getStringRepresentation();
    }

    /**
     * Reads variants from a tab-separated file whose first line names the columns, one variant
     * per row. The Chromosome, Position, Ref and Alt columns are found by name and other columns
     * are ignored.
     */
    public static List<Variant> readTabularFile(File file) throws IOException
    {
        List<Variant> variants = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            Map<String, Integer> columns = new HashMap<>();
            String line = reader.readLine();
            // An empty file yields no header fields and fails at the first required column check.
            String[] fields = (line == null) ? new String[0] : line.split("\t", -1);
            for (int i = 0; i < fields.length; i++)
            {
                // With a repeated header name the first such column wins.
                columns.putIfAbsent(fields[i], i);
            }
            for (String column : TABULAR_FILE_COLUMNS)
            {
                if (!columns.containsKey(column))
                {
                    throw new IllegalStateException(column + " column not found in file " + file.getName());
                }
            }
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().isEmpty()) continue;
                fields = line.split("\t", -1);
                // Each row needs a field at every required column index or the split array is
                // indexed out of range, and Position must parse as an int or NumberFormatException
                // is thrown.
                variants.add(new Variant(
                        fields[columns.get("Chromosome")],
                        Integer.parseInt(fields[columns.get("Position")]),
                        fields[columns.get("Ref")],
                        fields[columns.get("Alt")]));
            }
        }
        finally
        {
            // Closes the reader on every path, including the exceptions above.
            reader.close();
        }
        return variants;
    }
}
