/*
 * Builds a small input set in a temporary directory, runs CombineVariantDetailsTask through its
 * setters and execute(null), then reads the combined tab-separated table back. The inputs are a
 * 200-base reference, a sample sheet, one target interval, two replicate VCFs, VEP annotations,
 * read counts, position and dataset noise thresholds and one sample-specific variant. run() keys
 * the output rows by Position and expects exactly four, for 50, 60, 70 and 100, whose columns each
 * test then checks.
 */
package org.cyrelin.ampliconseq.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the task as the workflow framework does, on two replicates (B1, B2) of sample S1.
 */
class CombineVariantDetailsTaskTest
{
    /**
     * Column layout of the read counts file; the rejection test swaps in a shorter header.
     */
    private static final String READ_COUNTS_HEADER =
            "ID\tSample\tAmplicon\tChromosome\tPosition\tReference base\tDepth unfiltered\tDepth\tA count\tC count\tG count\tT count\n";

    @TempDir
    Path dir;

    private CombineVariantDetailsTask task;

    @BeforeEach
    void writeInputs() throws IOException
    {
        // Eight bases repeated 25 times give the 200 bases the index declares; the expected
        // contexts at 50 are positions 45 to 49 (TGCAA) and 51 to 55 (GTTGC).
        String reference = "ACGTTGCA".repeat(25);
        write("ref.fa", ">chr1\n" + reference + "\n");
        // Index fields: sequence length 200, data at byte offset 6 just after the 6-byte ">chr1\n"
        // line, 200 bases per line and 201 bytes per line with the newline.
        write("ref.fa.fai", "chr1\t200\t6\t200\t201\n");
        // Both datasets belong to sample S1 of patient P1, making them replicates, and they are
        // expected as Barcode 1 and Barcode 2 in this sheet order.
        write("samples.txt", "ID\tSample\tPatient\nB1\tS1\tP1\nB2\tS1\tP1\n");
        // The "@" line is a header; the interval 11 to 190 is AMP1, and the expected offset of 40
        // at position 50 equals 50 - 11 + 1.
        write("targets.txt", "@HD\tVN:1.0\nchr1\t11\t190\t+\tAMP1\n");
        // chr1:50 G>A passes in both replicates, chr1:60 C>T is called in B1 only, and chr1:70
        // A>G is below the noise thresholds in B1 and has too little depth in B2.
        write("B1.vcf", vcf("B1", "chr1\t50\t.\tG\tA\t60\tPASS\tAmplicon=AMP1\tGT:AD:DP\t0/1:300,100:400",
                "chr1\t60\t.\tC\tT\t30\tPASS\tAmplicon=AMP1\tGT:AD:DP\t0/1:300,100:400",
                "chr1\t70\t.\tA\tG\t30\tPASS\tAmplicon=AMP1\tGT:AD:DP\t0/1:390,10:400"));
        // Allele fractions follow AD: 100 of 400 gives 0.250 for B1 and 160 of 400 gives 0.400
        // here, while the 70 record has a depth of only 50.
        write("B2.vcf", vcf("B2", "chr1\t50\t.\tG\tA\t50\tPASS\tAmplicon=AMP1\tGT:AD:DP\t0/1:240,160:400",
                "chr1\t70\t.\tA\tG\t30\tPASS\tAmplicon=AMP1\tGT:AD:DP\t0/1:40,10:50"));
        // The CSQ description sets the field order; the expected output strips the transcript from
        // HGVSc (c.35G>A), turns three-letter amino acids into one letter (p.G12D, p.Ser61= to
        // p.S61S, Ter to *) and writes exon 2/6 as "2 of 6".
        write("vep.vcf", "##fileformat=VCFv4.2\n"
                + "##INFO=<ID=CSQ,Number=.,Type=String,Description=\"Consequence annotations from Ensembl VEP. Format: Allele|Consequence|SYMBOL|HGVSc|HGVSp|EXON\">\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
                + "chr1\t50\t.\tG\tA\t.\t.\tCSQ=A|missense_variant|KRAS|ENST00000311936.8:c.35G>A|ENSP00000256078.4:p.Gly12Asp|2/6\n"
                + "chr1\t60\t.\tC\tT\t.\t.\tCSQ=T|synonymous_variant|KRAS|ENST00000311936.8:c.183C>T|ENSP00000256078.4:p.Ser61=|3/6\n"
                + "chr1\t70\t.\tA\tG\t.\t.\tCSQ=G|stop_gained|KRAS|ENST00000311936.8:c.190A>G|ENSP00000256078.4:p.Gln64Ter|3/6\n");
        // B1 at 50 has 100 A reads in a depth of 400, the expected independent fraction 0.250, and
        // 410 unfiltered reads, the expected independent depth; B1 at 70 has 2 G reads of 400, a
        // fraction of 0.005.
        write("read_counts.txt", READ_COUNTS_HEADER
                + "B1\tS1\tAMP1\tchr1\t50\tG\t410\t400\t100\t0\t300\t0\n"
                + "B2\tS1\tAMP1\tchr1\t50\tG\t405\t400\t160\t0\t240\t0\n"
                + "B1\tS1\tAMP1\tchr1\t70\tA\t400\t400\t398\t0\t2\t0\n");
        // Thresholds of 0.01 are expected back with four decimals as "0.0100"; the 0.005 of B1 at
        // 70 falls under this and under the 0.02 dataset threshold below.
        write("position_thresholds.txt", "Amplicon\tChromosome\tPosition\tReference base\tAlternate allele\tAllele fraction threshold\n"
                + "AMP1\tchr1\t50\tG\tA\t0.01\nAMP1\tchr1\t70\tA\tG\t0.01\n");
        // Only B1 has dataset thresholds, keyed by the substitution rather than by position.
        write("dataset_thresholds.txt", "ID\tSample\tReference base\tAlternate allele\tAllele fraction threshold\n"
                + "B1\tS1\tG\tA\t0.02\nB1\tS1\tA\tG\t0.02\n");
        // chr1:100 C>T is in neither VCF, so its expected row shows "no call" for both replicates
        // and low confidence.
        write("specific.txt", "Sample\tChromosome\tPosition\tRef\tAlt\nS1\tchr1\t100\tC\tT\n");

        task = new CombineVariantDetailsTask();
        task.setVcfs(new File[] { file("B1.vcf"), file("B2.vcf") });
        task.setVepVcf(file("vep.vcf"));
        task.setSampleSheet(file("samples.txt"));
        task.setTargetIntervals(file("targets.txt"));
        task.setReferenceSequence(file("ref.fa"));
        task.setReadCounts(file("read_counts.txt"));
        task.setPositionSubstitutionThresholds(file("position_thresholds.txt"));
        task.setDatasetSubstitutionThresholds(file("dataset_thresholds.txt"));
        task.setSpecificVariants(file("specific.txt"));
        task.setCombinedVariants(file("combined.txt"));
    }

    @Test
    void combinesCallsAnnotationsAndReplicatesIntoOneRow() throws Throwable
    {
        Map<String, Map<String, String>> rows = run();
        Map<String, String> row = rows.get("50");
        assertEquals("P1", row.get("Patient"));
        assertEquals("S1", row.get("Sample"));
        assertEquals("B1", row.get("Barcode 1"));
        assertEquals("B2", row.get("Barcode 2"));
        assertEquals("nonsynonymous", row.get("Variant type/consequence"));
        assertEquals("KRAS", row.get("Symbol (Gene ID)"));
        assertEquals("c.35G>A", row.get("cDNA effect"));
        assertEquals("p.G12D", row.get("Protein effect"));
        assertEquals("2 of 6", row.get("Exon"));
        assertEquals("no", row.get("Specific"));
        assertEquals("high", row.get("Confidence"));
        assertEquals("0.250", row.get("Allele fraction 1"));
        assertEquals("0.400", row.get("Allele fraction 2"));
        assertEquals("400", row.get("Depth 1"));
        assertEquals("pass", row.get("Filter 1"));
        assertEquals("pass", row.get("Filter 2"));
        assertEquals("60", row.get("Quality 1"));
        assertEquals("AMP1", row.get("Amplicon"));
        assertEquals("40", row.get("Offset from primer end"));
        assertEquals("TGCAA", row.get("5' context"));
        assertEquals("G/A", row.get("Alleles"));
        assertEquals("GTTGC", row.get("3' context"));
        assertEquals("0.0100", row.get("Position noise threshold"));
        assertEquals("0.0200", row.get("Library noise threshold 1"));
        assertEquals("0.250", row.get("Allele fraction 1 (independently computed)"));
        assertEquals("410", row.get("Depth 1 (independently computed)"));

        Map<String, String> specific = rows.get("100");
        assertEquals("yes", specific.get("Specific"));
        assertEquals("B1", specific.get("Barcode 1"));
        assertEquals("no call", specific.get("Filter 1"));
        assertEquals("no call", specific.get("Filter 2"));
        assertEquals("", specific.get("Protein effect"));
    }

    @Test
    void confidenceCountsPassingReplicatesWithEnoughDepth() throws Throwable
    {
        Map<String, Map<String, String>> rows = run();
        assertEquals("high", rows.get("50").get("Confidence"));
        assertEquals("medium", rows.get("60").get("Confidence"));
        assertEquals("low", rows.get("70").get("Confidence"));
        assertEquals("low", rows.get("100").get("Confidence"));
    }

    @Test
    void filtersShowMissingCallsAndNoise() throws Throwable
    {
        Map<String, Map<String, String>> rows = run();
        assertEquals("pass", rows.get("60").get("Filter 1"));
        assertEquals("no call", rows.get("60").get("Filter 2"));
        // Both noise filters are expected, joined by a comma with no space.
        assertEquals("DatasetNoise,PositionNoise", rows.get("70").get("Filter 1"));
        assertEquals("pass", rows.get("70").get("Filter 2"));
        // Depth 2 comes from the DP of 50 in the B2 record, the shortfall the setup comment refers
        // to.
        assertEquals("50", rows.get("70").get("Depth 2"));
    }

    @Test
    void proteinEffectsUseOneLetterCodes() throws Throwable
    {
        Map<String, Map<String, String>> rows = run();
        assertEquals("p.S61S", rows.get("60").get("Protein effect"));
        assertEquals("synonymous", rows.get("60").get("Variant type/consequence"));
        assertEquals("p.Q64*", rows.get("70").get("Protein effect"));
    }

    @Test
    void rejectsReadCountsWithUnknownHeader() throws IOException
    {
        write("read_counts.txt", "ID\tChromosome\tPosition\n");
        // Only the start of the message is checked.
        Exception e = assertThrows(IllegalStateException.class, () -> task.execute(null));
        assertTrue(e.getMessage().startsWith("Unrecognized header in read counts file"));
    }

    /** Runs the task and returns the rows of the combined table by position. */
    private Map<String, Map<String, String>> run() throws Throwable
    {
        task.execute(null);
        List<String> lines = Files.readAllLines(dir.resolve("combined.txt"));
        String[] header = lines.get(0).split("\t", -1);
        Map<String, Map<String, String>> rows = new HashMap<>();
        for (String line : lines.subList(1, lines.size()))
        {
            String[] fields = line.split("\t", -1);
            // Every row must have as many fields as the header, which catches short or long rows.
            assertEquals(header.length, fields.length);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length; i++)
            {
                row.put(header[i], fields[i]);
            }
            // Rows are keyed by Position, so two rows at one position would overwrite each other;
            // the count check below guards against that.
            rows.put(row.get("Position"), row);
        }
        assertEquals(4, rows.size());
        return rows;
    }

    private String vcf(String sample, String... records)
    {
        // Minimal header declaring the Amplicon INFO key and the GT, AD and DP FORMAT keys, with
        // one sample column named after the dataset.
        return "##fileformat=VCFv4.2\n"
                + "##INFO=<ID=Amplicon,Number=1,Type=String,Description=\"Amplicon\">\n"
                + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
                + "##FORMAT=<ID=AD,Number=R,Type=Integer,Description=\"Allelic depths\">\n"
                + "##FORMAT=<ID=DP,Number=1,Type=Integer,Description=\"Depth\">\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + sample + "\n"
                + String.join("\n", records) + "\n";
    }

    private void write(String name, String content) throws IOException
    {
        Files.writeString(dir.resolve(name), content);
    }

    private File file(String name)
    {
        return dir.resolve(name).toFile();
    }
}
