/*
 * Ties a variant to the dataset barcode and amplicon it was seen in, so one change found in two
 * datasets or amplicons stays two distinct values. Equality comes from Variant.equals, which needs
 * the same class and a compareTo result of zero, and compareTo here adds barcode then amplicon to
 * the base order.
 */
package org.cyrelin.ampliconseq.variant;

import java.util.Objects;

/**
 * A variant found in one dataset (barcode) within one targeted amplicon.
 */
public class TargetedAmpliconVariant extends Variant
{
    private String barcode;
    private String amplicon;

    public TargetedAmpliconVariant(String chromosome, int position, String referenceBases, String alternateBases,
            String barcode, String amplicon)
    {
        super(chromosome, position, referenceBases, alternateBases);
        this.barcode = barcode;
        this.amplicon = amplicon;
    }

    public TargetedAmpliconVariant(TargetedAmpliconVariant variant)
    {
        // Rebuilds through the getters, so several alternates become one comma-joined string such
        // as "C,G", which still compares and hashes the same, and the end is recomputed from the
        // reference length.
        this(variant.getChromosome(), variant.getPosition(), variant.getReferenceBases(), variant.getAlternateBases(),
                variant.barcode, variant.amplicon);
    }

    public String getBarcode()
    {
        return barcode;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public String getAmplicon()
    {
        return amplicon;
    }

    @Override
    public int hashCode()
    {
        // Includes barcode and amplicon because compareTo, and so equals, does.
        return Objects.hash(super.hashCode(), barcode, amplicon);
    }

    /** Orders as Variant does, then by barcode and amplicon. */
    @Override
    public int compareTo(Variant other)
    {
        int comparison = super.compareTo(other);
        // Against a plain Variant only the base fields count, so the two can compare as zero while
        // equals still says false because the classes differ.
        if (comparison != 0 || !(other instanceof TargetedAmpliconVariant)) return comparison;
        TargetedAmpliconVariant variant = (TargetedAmpliconVariant) other;
        comparison = barcode.compareTo(variant.barcode);
        if (comparison == 0) comparison = amplicon.compareTo(variant.amplicon);
        return comparison;
    }

    @Override
    public String toString()
    {
        return getStringRepresentation() + " " + barcode + " " + amplicon;
    }
}
