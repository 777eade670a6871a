/*
 * Checks how EnsemblVepVariant turns an htsjdk VariantContext into a VEP input line and an output
 * identifier. The input line holds chromosome, start, end, ref/alt and strand. The cases are an
 * insertion, a deletion and a complex indel.
 */
package org.cyrelin.ampliconseq.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import org.junit.jupiter.api.Test;

class EnsemblVepVariantTest
{
    @Test
    void writesIndelsInVepForm()
    {
        EnsemblVepVariant insertion = new EnsemblVepVariant(new VariantContextBuilder("test", "chr1", 100, 100,
                List.of(Allele.create("A", true), Allele.create("ATG"))).make());
        // The shared leading A is trimmed, so the start moves to 101 while the end stays at 100,
        // and the empty ref is written as -.
        assertEquals("chr1\t101\t100\t-/TG\t+", insertion.toVepInputString());
        // The identifier joins chromosome, trimmed start and allele pair with underscores, without
        // end or strand.
        assertEquals("chr1_101_-/TG", insertion.toVepOutputString());

        EnsemblVepVariant deletion = new EnsemblVepVariant(new VariantContextBuilder("test", "chr1", 100, 102,
                List.of(Allele.create("ATG", true), Allele.create("A"))).make());
        // Trimming the leading A leaves ref TG spanning 101 to 102 and an empty alt shown as -.
        assertEquals("chr1\t101\t102\tTG/-\t+", deletion.toVepInputString());
        assertEquals("chr1_101_TG/-", deletion.toVepOutputString());

        // A complex indel keeps its alleles whole, so its start stays at the VCF position.
        EnsemblVepVariant complex = new EnsemblVepVariant(new VariantContextBuilder("test", "chr1", 100, 101,
                List.of(Allele.create("AC", true), Allele.create("TGT"))).make());
        assertEquals("chr1\t100\t101\tAC/TGT\t+", complex.toVepInputString());
    }
}
