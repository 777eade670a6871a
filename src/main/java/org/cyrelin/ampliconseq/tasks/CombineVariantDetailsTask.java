/*
 * Merges per-replicate variant calls, optional specific variants, per-base read counts, noise
 * thresholds and CSQ annotations into one tab-separated report with one row per variant per
 * sample. execute reads each input into a lookup map. It first expands every called or specific
 * variant to all replicate barcodes of its sample, and the read-count and threshold readers keep
 * only rows that match those expanded keys. writeCombinedDetails then collapses the variants back
 * onto each sample's first barcode and prints one row per variant. Each row has per-replicate
 * groups of filter, allele fraction, depth, quality, noise threshold and independently computed
 * values, repeated as many times as the largest sample has replicates, plus a confidence grade
 * based on how many replicates pass. The target, specific-variant, read-count and threshold files
 * may be null, in which case they give empty lookups and blank columns.
 */
package org.cyrelin.ampliconseq.tasks;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyrelin.ampliconseq.util.IntervalUtils;
import org.cyrelin.ampliconseq.util.Metadata;
import org.cyrelin.ampliconseq.util.SampleMetadata;
import org.cyrelin.ampliconseq.variant.TargetedAmpliconVariant;
import org.cyrelin.ampliconseq.variant.Variant;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

/**
 * Combines VCF calls with VEP annotations and targeted sequencing specific information
 * into a single tabular file reporting each variant call with details for every replicate
 * of the sample.
 * Specific variants (i.e. each variant in the specific variants file reported for every
 * replicate of the given sample) are also handled here.
 * In addition this step reports noise thresholds.
 * 
 * <h3>Assumptions and limitations</h3>
 * <ul><li>Only VCFs with single sample calls</ul>
 */
public class CombineVariantDetailsTask extends AbstractJavaTask
{
    /** Bases amenable to measurements of noise. */
    private static final String [] BASES = {"A", "C", "G", "T"};
    /** One letter amino acid codes. */
    private static final String [] AMINO_ACID_ONE_LETTER_CODES =
    {
        "A", "C", "D", "E", "F", "G", "H", "I", "K", "L",
        "M", "N", "P", "Q", "R", "S", "T", "V", "W", "Y"
    };
    /** Three letter amino acid codes. */
    private static final String [] AMINO_ACID_THREE_LETTER_CODES =
    {
        "Ala", "Cys", "Asp", "Glu", "Phe", "Gly", "His", "Ile", "Lys", "Leu",
        "Met", "Asn", "Pro", "Gln", "Arg", "Ser", "Thr", "Val", "Trp", "Tyr"
    };
    /** Sample column header in the specific variants file. */
    private static final String SAMPLE_COLUMN = "Sample";
    /** Expected column headers in the specific variants file. */
    private static final Set<String> SPECIFIC_VARIANT_COLUMNS = new HashSet<>();
    /**
     * All five headers must appear exactly once in the header of the specific variants file. Any
     * other columns are ignored and the required ones may come in any order.
     */
    static
    {
        SPECIFIC_VARIANT_COLUMNS.add(SAMPLE_COLUMN);
        SPECIFIC_VARIANT_COLUMNS.add("Chromosome");
        SPECIFIC_VARIANT_COLUMNS.add("Position");
        SPECIFIC_VARIANT_COLUMNS.add("Ref");
        SPECIFIC_VARIANT_COLUMNS.add("Alt");
    }
    
    
    /** VCF files resulting from variant calling. */
    private File[] vcfFiles;
    /** VEP-annotated VCF file combining one or more calls. */
    private File vepVcfFile;
    /** Sample sheet. */
    private File sampleSheet;
    /** Targeted interval file. */
    private File targetIntervalsFile;
    /** Reference sequence FASTA file. */
    private File referenceSequenceFile;
    /** Variant positions that will be computed for every library. */
    private File specificVariantsFile;
    /** Read counts file. */
    private File readCountsFile;
    /** Input file specifying position noise thresholds. */
    private File positionSubstitutionThresholdsFile;
    /** Input file specifying dataset noise thresholds. */
    private File datasetSubstitutionThresholdsFile;
    /** Output file. */
    private File combinedVariantsFile;
    
    /** Regular expression for extracting the ID from the VCF file name. */
    private String idRegex = "(.*).vcf";
    /** Number of bases before/after variant in reference sequence. */
    private int sequenceContextLength = 5;
    /** Minimum depth in high confidence calls. */
    private int coverageThreshold = 100;
    /** Whether to add Excel hyperlinks for launching IGV at the variant position. */
    private boolean addIGVExcelHyperlinks = false;
    
    
    /**
     * Gets the VCF files.
     * @return VCF files resulting from variant calling.
     */
    public File [] getVcfs()
    {
        return vcfFiles;
    }

    /**
     * Sets the VCF files.
     * @param vcfFiles VCF files resulting from variant calling.
     */
    public void setVcfs(File [] vcfFiles)
    {
        // readVariants iterates this array directly, so it must be set before execute. Every file
        // name must also match idRegex.
        this.vcfFiles = vcfFiles;
    }

    /**
     * Gets the VEP-annotated VCF file.
     * @return VEP-annotated VCF file combining all the project calls (i.e. VCFs).
     */
    public File getVepVcf()
    {
        return vepVcfFile;
    }

    /**
     * Sets the VEP-annotated VCF file.
     * @param vepVcfFile VEP-annotated VCF file combining all the project calls (i.e. VCFs).
     */
    public void setVepVcf(File vepVcfFile)
    {
        this.vepVcfFile = vepVcfFile;
    }

    /**
     * Gets the sample sheet.
     * @return Sample sheet.
     */
    public File getSampleSheet()
    {
        return sampleSheet;
    }

    /**
     * Sets the sample sheet.
     * @param sampleSheet Sample sheet.
     */
    public void setSampleSheet(File sampleSheet)
    {
        this.sampleSheet = sampleSheet;
    }

    /**
     * Gets the targeted interval file.
     * @return targeted interval file.
     */
    public File getTargetIntervals()
    {
        return targetIntervalsFile;
    }

    /**
     * Sets the targeted interval file.
     * @param targetIntervalsFile Targeted interval file.
     */
    public void setTargetIntervals(File targetIntervalsFile)
    {
        // When this is left null, readTargets returns an empty map. Specific variants then match
        // no amplicon, and the offset-from-primer-end column stays blank.
        this.targetIntervalsFile = targetIntervalsFile;
    }

    /**
     * Gets the reference sequence file.
     * @return reference sequence file.
     */
    public File getReferenceSequence()
    {
        return referenceSequenceFile;
    }

    /**
     * Sets the reference sequence file.
     * @param referenceSequenceFile Reference sequence file.
     */
    public void setReferenceSequence(File referenceSequenceFile)
    {
        // When this is null, no index is opened and the 5' context, Alleles and 3' context columns
        // are left out. Otherwise the FASTA must have the index that IndexedFastaSequenceFile
        // needs.
        this.referenceSequenceFile = referenceSequenceFile;
    }

    /**
     * Gets the file containing specific variants that will be computed for every sample.
     * @return File containing specific variants that will be computed for every sample.
     */
    public File getSpecificVariants()
    {
        return specificVariantsFile;
    }

    /**
     * Sets the file containing specific variants that will be computed for every sample.
     * @param specificVariantsFile File containing specific variants that will be computed for every sample.
     */
    public void setSpecificVariants(File specificVariantsFile)
    {
        // This file is optional. A null file yields no specific variants, so every row reports
        // "no" in the Specific column.
        this.specificVariantsFile = specificVariantsFile;
    }
    
    /**
     * Gets the read counts file.
     * @return Read counts file.
     */
    public File getReadCounts()
    {
        return readCountsFile;
    }

    /**
     * Sets the read counts file.
     * @param readCountsFile Read counts file.
     */
    public void setReadCounts(File readCountsFile)
    {
        // This file is optional. Without it the independently computed allele fraction and depth
        // columns stay blank, and PositionNoise and DatasetNoise filters are never added, because
        // both compare thresholds against the read-count allele fraction.
        this.readCountsFile = readCountsFile;
    }

    /**
     * Gets the position substitution thresholds file.
     * @return position substitution thresholds file.
     */
    public File getPositionSubstitutionThresholds()
    {
        return positionSubstitutionThresholdsFile;
    }

    /**
     * Sets the position substitution thresholds file.
     * @param positionSubstitutionThresholdsFile position substitution thresholds file.
     */
    public void setPositionSubstitutionThresholds(File positionSubstitutionThresholdsFile)
    {
        // This file is optional. Its thresholds fill the Position noise threshold column and also
        // drive the PositionNoise filter on each replicate.
        this.positionSubstitutionThresholdsFile = positionSubstitutionThresholdsFile;
    }

    /**
     * Gets the dataset substitution thresholds file.
     * @return dataset substitution thresholds file.
     */
    public File getDatasetSubstitutionThresholds()
    {
        return datasetSubstitutionThresholdsFile;
    }

    /**
     * Sets the dataset substitution thresholds file.
     * @param datasetSubstitutionThresholdsFile dataset substitution thresholds file.
     */
    public void setDatasetSubstitutionThresholds(File datasetSubstitutionThresholdsFile)
    {
        // This file is optional. Its thresholds are keyed per barcode, so they fill a separate
        // Library noise threshold column for each replicate and drive the DatasetNoise filter.
        this.datasetSubstitutionThresholdsFile = datasetSubstitutionThresholdsFile;
    }

    /**
     * Gets the combined details file.
     * @return Combined details file.
     */
    public File getCombinedVariants()
    {
        return combinedVariantsFile;
    }

    /**
     * Sets the combined details file.
     * @param combinedVariantsFile Combined details file.
     */
    public void setCombinedVariants(File combinedVariantsFile)
    {
        // FileWriter replaces any existing content of this file when writeCombinedDetails opens
        // it.
        this.combinedVariantsFile = combinedVariantsFile;
    }

    /**
     * Gets the regular expression for extracting the ID from the file name.
     * @return regular expression for extracting the ID from the file name.
     */
    public String getIdRegex()
    {
        return idRegex;
    }

    /**
     * Sets the regular expression for extracting the ID from the file name.
     * @param idRegex regular expression for extracting the ID from the file name.
     */
    public void setIdRegex(String idRegex)
    {
        // The pattern must match the whole VCF file name and define at least one capturing group.
        // Group 1 becomes the barcode stored on every call from that file; with the default
        // pattern, B01.vcf gives B01.
        this.idRegex = idRegex;
    }

    /**
     * Gets the number of bases before/after variant in reference sequence.
     * @return Number of bases before/after variant in reference sequence.
     */
    public int getSequenceContextLength()
    {
        return sequenceContextLength;
    }

    /**
     * Sets the number of bases before/after variant in reference sequence.
     * @param sequenceContextLength Number of bases before/after variant in reference sequence.
     */
    public void setSequenceContextLength(int sequenceContextLength)
    {
        // The length is applied on both sides of the variant. With 5 and a variant at 1000, the 5'
        // context covers positions 995 to 999 and the 3' context 1001 to 1005.
        this.sequenceContextLength = sequenceContextLength;
    }
    
    /**
     * Gets the minimum required read depth for calling a high confidence calls.
     * @return the minimum required read depth for calling a high confidence calls.
     */
    public int getCoverageThreshold()
    {
        return coverageThreshold;
    }

    /**
     * Sets the minimum required read depth for calling a high confidence calls.
     * @param coverageThreshold minimum required read depth for calling a high confidence calls.
     */
    public void setCoverageThreshold(int coverageThreshold)
    {
        // getConfidence compares this value with the VCF DP depth. A passing replicate below it
        // does not count toward confidence, while a passing replicate with no known depth does
        // count.
        this.coverageThreshold = coverageThreshold;
    }
    
    /**
     * Gets whether to add Excel hyperlinks for launching IGV at the variant position.
     * @return Whether to add Excel hyperlinks for launching IGV at the variant position.
     */
    public boolean isAddIGVExcelHyperlinks()
    {
        return addIGVExcelHyperlinks;
    }

    /**
     * Sets whether to add Excel hyperlinks for launching IGV at the variant position.
     * @param addIGVExcelHyperlinks Whether to add Excel hyperlinks for launching IGV at the variant position.
     */
    public void setAddIGVExcelHyperlinks(boolean addIGVExcelHyperlinks)
    {
        // When true, an extra column is written both in the header and in every row, so the two
        // places must be changed together.
        this.addIGVExcelHyperlinks = addIGVExcelHyperlinks;
    }
    
    /**
     * The steps must run in this order. Targets and the sample mapping are needed to read specific
     * variants. The read-count and threshold readers keep only rows whose keys match the expanded
     * variant set, so that set must be complete before they run. The annotated VCF is read without
     * a null check, so it is always required.
     */
    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        // Find sample / barcode (i.e. technical replicate) mapping 
        SampleMetadata sampleMetadata = new SampleMetadata(sampleSheet);
        // The barcodes are the sample sheet keys. The mapping groups them into ordered replicate
        // lists per sample, and the first barcode of each list later acts as the sample's primary
        // barcode.
        Set<String> barcodes = sampleMetadata.getKeys();
        // Later code uses list position as the replicate column number. For example, a sample with
        // barcodes [B1, B2] fills replicate columns 1 and 2 in that order.
        Map<String, List<String>> sampleBarcodeMapping = sampleMetadata.createSampleDatasetIdMapping(barcodes);
        
        // Read targets
        Map<String, Interval> targets = readTargets(targetIntervalsFile);
        
        // Process each sample in turn, reading all the variants
        Map<TargetedAmpliconVariant, VariantContext> variantLookup = readVariants(vcfFiles);
        
        // Read the list of specific variants for which the report will be generated for every sample (if any)
        Set<TargetedAmpliconVariant> specificVariants = readSpecificVariants(specificVariantsFile, sampleBarcodeMapping, targets);

        // Expand each variant to every replicate of its sample
        Set<TargetedAmpliconVariant> variants = expandVariants(variantLookup.keySet(), sampleMetadata, sampleBarcodeMapping);
        
        // Add the specific variants
        variants.addAll(specificVariants);
        
        // Read read counts (and therefore allele frequencies)
        Map<TargetedAmpliconVariant, Number[]> depthAndAlleleFractionLookup = readCountsFile(readCountsFile, variants);
        
        // Read thresholds
        Map<String, Float> positionSubstitutionThresholdLookup = readPositionSubstitutionThresholdsFile(positionSubstitutionThresholdsFile, variants);
        // As with the position thresholds, only rows that match a variant in the expanded set are
        // kept. These keys are built from barcode, reference and alternate bases.
        Map<String, Float> datasetSubstitutionThresholdLookup = readDatasetSubstitutionThresholdsFile(datasetSubstitutionThresholdsFile, variants);

        // Read VEP-annotated VCF file
        Metadata vepAnnotations = readVepAnnotations(vepVcfFile);
        
        // variantLookup is passed on rather than the expanded set, because writeCombinedDetails
        // repeats the expansion itself to tell which specific variants duplicate called ones.
        writeCombinedDetails(combinedVariantsFile, sampleMetadata, sampleBarcodeMapping, targets, variantLookup, specificVariants, depthAndAlleleFractionLookup, positionSubstitutionThresholdLookup, datasetSubstitutionThresholdLookup, vepAnnotations);
    }

    /**
     * Indexes the target intervals by name so that amplicon names can be looked up. A null file
     * gives an empty map, and a missing or repeated name throws, so each amplicon resolves to
     * exactly one interval.
     */
    private Map<String, Interval> readTargets(File targetsFile)
    {
        Map<String, Interval> targetLookup = new HashMap<>();
        if (targetsFile == null) return targetLookup;
        List<Interval> targets = IntervalUtils.readIntervalFile(targetsFile);
        for (Interval target : targets)
        {
            String name = target.getName();
            if ((name == null) || name.isEmpty())
            {
                throw new RuntimeException("Targets with missing identifiers found in " + targetsFile.getName());
            }
            if (targetLookup.containsKey(name))
            {
                throw new RuntimeException("Multiple targets with name " + name + " in " + targetsFile.getName());
            }
            targetLookup.put(name, target);
        }
        return targetLookup;
    }

    /**
     * Collects the calls from every VCF into one shared map keyed by variant. Each file's ID,
     * taken from group 1 of idRegex, acts as the barcode. matches() requires the pattern to cover
     * the whole file name, not just part of it.
     */
    private Map<TargetedAmpliconVariant, VariantContext> readVariants(File [] vcfFiles)
    {
        Pattern idPattern = Pattern.compile(idRegex);
        Map<TargetedAmpliconVariant, VariantContext> variantLookup = new HashMap<>();
        for (File vcfFile : vcfFiles)
        {
            Matcher matcher = idPattern.matcher(vcfFile.getName());
            // groupCount() confirms that the pattern defines a group, so the group(1) call below
            // always succeeds.
            if (!matcher.matches() || matcher.groupCount() == 0)
            {
                throw new RuntimeException("Could not extract ID from VCF file name: " + vcfFile.getName());
            }
            String id = matcher.group(1);
            // All files feed the same map, so when a variant key appears in more than one file,
            // the first one read wins and the later one only logs a warning.
            readVariants(vcfFile, id, variantLookup);
        }
        return variantLookup;
    }
    
    /**
     * Adds one key per alternate allele of each record, and all those keys point at the same
     * VariantContext. For example, a record with alternates T and G at position 100 under barcode
     * B1 yields two keys sharing one context; getVariantAlleleFraction later picks out the right
     * allele.
     */
    private void readVariants(File vcfFile, String id, Map<TargetedAmpliconVariant, VariantContext> variantLookup)
    {
        VCFFileReader reader = new VCFFileReader(vcfFile, false);
        try
        {
            CloseableIterator<VariantContext> iterator = reader.iterator();
            while (iterator.hasNext())
            {
                VariantContext variantContext = iterator.next();
                // Any record with zero or several samples stops the task, because the later
                // genotype reads (getDepth, getVariantAlleleFraction) only look at sample 0.
                if (variantContext.getSampleNamesOrderedByName().size() != 1)
                {
                    logger.error("Only expecting one sample in the VCF file: " + vcfFile.getName());
                    throw new RuntimeException("VCF file " + vcfFile.getName() + " should only have calls for a single sample");
                }
                // The amplicon comes from the record's Amplicon INFO attribute, or "N/A" when it
                // is absent. It forms part of the key and later selects the target interval used
                // for the primer offset.
                String amplicon = variantContext.getAttributeAsString("Amplicon", "N/A");
                int alternateAlleleCount = variantContext.getAlternateAlleles().size();
                for (int i = 0; i < alternateAlleleCount; i++)
                {
                    TargetedAmpliconVariant variant = new TargetedAmpliconVariant(
                            variantContext.getContig(),
                            variantContext.getStart(),
                            variantContext.getReference().getBaseString(),
                            variantContext.getAlternateAllele(i).getBaseString(),
                            id,
                            amplicon
                    );
                    // The first record seen for a key is kept; later duplicates only log a warning
                    // and never replace it.
                    if (variantLookup.containsKey(variant))
                    {
                        logger.warn("Multiple variants found: " + variant.toString());
                    }
                    else
                    {
                        variantLookup.put(variant, variantContext);
                    }
                }
            }
        }
        finally
        {
            // The reader is closed in the finally block, so the file is released even when one of
            // the single-sample checks above throws.
            reader.close();
        }
    }

    /**
     * Reads the requested variants. Each data row becomes one variant per replicate barcode of the
     * named sample, per target interval containing the position, and per pair of reference and
     * alternate alleles. A null file yields an empty set.
     */
    private Set<TargetedAmpliconVariant> readSpecificVariants(File file, Map<String, List<String>> sampleBarcodeMapping, Map<String, Interval> targets) throws IOException
    {
        Set<TargetedAmpliconVariant> variants = new HashSet<>();
        if (file == null) return variants;

        IOUtil.assertFileIsReadable(file);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            Map<String, Integer> fieldIndexes = new HashMap<>();
            boolean first = true;
            int lineCount = 0;
            int minimumNumberOfFields = -1;
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                ++lineCount;
                // Blank lines are skipped everywhere, including before the header, so the header
                // is the first non-blank line.
                if (line.trim().isEmpty()) continue;
                
                // The -1 limit keeps trailing empty fields, so the field count reflects every tab
                // on the line.
                String [] fields = line.split("\t", -1);
                
                if (first)
                {
                    first = false;
                    // The scan runs right to left, so the first required header found is the
                    // right-most one, and minimumNumberOfFields becomes its index plus one. With
                    // columns Sample, Chromosome, Position, Ref, Alt, Note, the scan meets Alt at
                    // index 4 first, giving 5.
                    for (int i = fields.length - 1; i >= 0; --i)
                    {
                        String field = fields[i].trim();
                        if (SPECIFIC_VARIANT_COLUMNS.contains(field))
                        {
                            if (fieldIndexes.isEmpty())
                            {
                                minimumNumberOfFields = i + 1;
                            }
                            // Every matching header is recorded, so a repeated required header
                            // fails here rather than one copy silently winning.
                            if (fieldIndexes.containsKey(field))
                            {
                                throw new IllegalStateException("Multiple " + field + " columns in file " + file.getName());
                            }
                            fieldIndexes.put(field, i);
                        }
                    }
                    // All required columns must be present; otherwise the task stops before any
                    // data row is read.
                    for (String expectedColumn : SPECIFIC_VARIANT_COLUMNS)
                    {
                        if (!fieldIndexes.containsKey(expectedColumn))
                        {
                            throw new IllegalStateException(expectedColumn + " column not found in file " + file.getName());
                        }
                    }
                }
                else
                {
                    // A row shorter than the right-most required column would index past the end
                    // of the array, so it fails here with its line number instead.
                    if (fields.length < minimumNumberOfFields)
                    {
                        throw new IllegalStateException("Expecting at least " + minimumNumberOfFields + " columns at line " + lineCount + " of sample file " + file.getName() + " but found " + fields.length);
                    }
                    String sample = fields[fieldIndexes.get(SAMPLE_COLUMN)];
                    String chromosome = fields[fieldIndexes.get("Chromosome")];
                    // A non-numeric Position is not caught here, so the NumberFormatException ends
                    // the task.
                    int position = Integer.parseInt(fields[fieldIndexes.get("Position")]);
                    // Ref and Alt may each list comma-separated alleles, and every combination is
                    // generated. Ref C with Alt T,A gives two allele pairs for each barcode.
                    String [] referenceAlleles = fields[fieldIndexes.get("Ref")].split(",");
                    String [] alternateAlleles = fields[fieldIndexes.get("Alt")].split(",");
                    
                    // The Sample column must hold a sample name from the sample sheet. A barcode
                    // or an unknown name stops the task.
                    List<String> barcodes = sampleBarcodeMapping.get(sample);
                    if ((barcodes == null) || barcodes.isEmpty())
                    {
                        throw new IllegalStateException("Unrecognized sample in file containing variants for specific calling: " + sample);
                    }

                    // Every target containing the position is used. A position inside two
                    // overlapping amplicons therefore yields variants for both, while one outside
                    // all targets yields none and logs nothing. With an empty target map, no row
                    // produces any variant.
                    for (String amplicon : targets.keySet())
                    {
                        Interval interval = targets.get(amplicon);
                        // The bounds are inclusive: a target spanning 100 to 200 accepts positions
                        // 100 and 200.
                        if (interval.getContig().equals(chromosome) && (interval.getStart() <= position) && (interval.getEnd() >= position))
                        {
                            for (String barcode : barcodes)
                            {
                                for (String referenceBases : referenceAlleles)
                                {
                                    for (String alternateBases : alternateAlleles)
                                    {
                                        TargetedAmpliconVariant variant =
                                            new TargetedAmpliconVariant(chromosome, position, referenceBases, alternateBases, barcode, amplicon);
                                        // For a sample with two barcodes, a row with Ref C and Alt
                                        // T,A inside one target adds four variants: 2 barcodes × 1
                                        // reference × 2 alternates.
                                        variants.add(variant);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }
        return variants;
    }

    /**
     * Expands each variant, once per replicate associated with the variant.
     * For example variants called for a pooled sample with 4 libraries are annotated
     * with the pool's barcode. However what we really want are the variant calls for
     * every replicate so we return one variant for each replicate with each barcode in turn.
     */
    private Set<TargetedAmpliconVariant> expandVariants(Collection<TargetedAmpliconVariant> variants, SampleMetadata sampleMetadata, Map<String, List<String>> sampleBarcodeMapping)
    {
        Set<TargetedAmpliconVariant> expandedVariants = new HashSet<>();
        for (TargetedAmpliconVariant variant : variants)
        {
            String sample = sampleMetadata.getSample(variant.getBarcode());
            List<String> barcodes;
            // A barcode missing from the sample sheet is treated as a one-replicate group, so its
            // variant is still reported under that barcode alone.
            if (sample == null)
            {
                barcodes = new ArrayList<>();
                barcodes.add(variant.getBarcode());
            }
            else
            {
                barcodes = sampleBarcodeMapping.get(sample);
            }
            for (String barcode : barcodes)
            {
                // A new instance is built from the variant and given the replicate barcode, so the
                // variant passed in keeps its original barcode.
                TargetedAmpliconVariant newVariant = new TargetedAmpliconVariant(variant);
                newVariant.setBarcode(barcode);
                expandedVariants.add(newVariant);
            }
        }
        return expandedVariants;
    }

    /**
     * Turns per-position base counts into a depth and an allele fraction for single-base
     * substitutions in the variant set. Lookup keys are built from barcode (ID column), amplicon,
     * chromosome, position, reference base and each of A, C, G and T. Each stored value is
     * {unfiltered depth as Integer, allele fraction as Float or null}.
     */
    private Map<TargetedAmpliconVariant, Number[]> readCountsFile(File file, Set<TargetedAmpliconVariant> variants) throws IOException
    {
        Map<TargetedAmpliconVariant, Number[]> lookup = new HashMap<>();
        if (file == null) return lookup;

        IOUtil.assertFileIsReadable(file);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            String line = null;
            int lineNumber = 0;
            boolean first = true;
            while ((line = reader.readLine()) != null)
            {
                ++lineNumber;
                
                if (first)
                {
                    // The header must match exactly, tabs included, because the columns below are
                    // read by fixed position.
                    if (!line.equals("ID\tSample\tAmplicon\tChromosome\tPosition\tReference base\tDepth unfiltered\tDepth\tA count\tC count\tG count\tT count"))
                    {
                        throw new IllegalStateException("Unrecognized header in read counts file " + file.getName());
                    }
                    first = false;
                    continue;
                }
                
                // split without a limit drops trailing empty strings, so the length check counts
                // fields up to the last non-empty one.
                String [] fields = line.split("\t");
                if (fields.length != 12)
                {
                    throw new IllegalStateException("Unexpected number of columns in " + file.getName() + " at line " + lineNumber);
                }
                
                // Column 0 (ID) is the barcode; column 1 (Sample) is not read.
                String barcode = fields[0];
                String amplicon = fields[2];
                String chromosome = fields[3];
                String referenceBase = fields[5];
                
                int position = 0;
                try
                {
                    position = Integer.parseInt(fields[4]);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalStateException("Non-numeric position in " + file.getName() + " at line " + lineNumber);
                }
                
                int depth = 0;
                try
                {
                    depth = Integer.parseInt(fields[6]);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalStateException("Non-numeric depth in " + file.getName() + " at line " + lineNumber);
                }
                
                int filteredDepth = 0;
                try
                {
                    filteredDepth = Integer.parseInt(fields[7]);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalStateException("Non-numeric depth in " + file.getName() + " at line " + lineNumber);
                }
                
                // Only A, C, G and T are tried as alternates, so indels and multi-base
                // substitutions never get read-count values. A base equal to the reference is
                // stored only if such a variant exists in the set.
                for (int i = 0; i < BASES.length; ++i)
                {
                    TargetedAmpliconVariant variant = new TargetedAmpliconVariant(chromosome, position, referenceBase, BASES[i], barcode, amplicon);
                    // Counts are parsed only for requested variants, so a non-numeric count for a
                    // base nobody asked about is never checked.
                    if (variants.contains(variant))
                    {
                        int count = 0;
                        try
                        {
                            count = Integer.parseInt(fields[i + 8]);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new IllegalStateException("Non-numeric " + BASES[i] + " read count in " + file.getName() + " at line " + lineNumber);
                        }
                        // The fraction uses the filtered depth, while the unfiltered depth is what
                        // gets stored beside it. For example, 30 T reads over a filtered depth of
                        // 600 gives 0.05. A zero filtered depth gives null instead of dividing by
                        // zero.
                        Float alleleFraction = (filteredDepth == 0) ? null : (float) count / filteredDepth;
                        lookup.put(variant, new Number [] {depth, alleleFraction});
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }
        return lookup;
    }

    /**
     * Loads per-position allele fraction thresholds for the amplicon, chromosome, position,
     * reference and alternate keys of the variant set. Rows with an NA threshold or a key outside
     * the set are skipped.
     */
    private Map<String, Float> readPositionSubstitutionThresholdsFile(File positionSubstitutionThresholdsFile, Set<TargetedAmpliconVariant> variants) throws IOException
    {
        Map<String, Float> lookup = new HashMap<>();
        if (positionSubstitutionThresholdsFile == null) return lookup;

        IOUtil.assertFileIsReadable(positionSubstitutionThresholdsFile);
        
        Set<String> keys = new HashSet<>();
        for (TargetedAmpliconVariant variant : variants)
        {
            // This tab-joined key layout must match the key built from the file's first five
            // columns, and the keys built in writeCombinedDetails and getReplicateVariantDetails.
            String key = variant.getAmplicon() + "\t" +
                    variant.getChromosome() + "\t" +
                    variant.getPosition() + "\t" +
                    variant.getReferenceBases() + "\t" +
                    variant.getAlternateBases();
            
            keys.add(key);
        }

        BufferedReader reader = new BufferedReader(new FileReader(positionSubstitutionThresholdsFile));
        try
        {
            String line = null;
            int lineNumber = 0;
            boolean first = true;
            while ((line = reader.readLine()) != null)
            {
                ++lineNumber;
                
                if (first)
                {
                    // The header must match exactly, because the fields are read by fixed index
                    // and fields 0 to 4 are joined as the key.
                    if (!line.equals("Amplicon\tChromosome\tPosition\tReference base\tAlternate allele\tAllele fraction threshold"))
                    {
                        throw new IllegalStateException("Unrecognized header in position substitution thresholds file " + positionSubstitutionThresholdsFile.getName());
                    }
                    first = false;
                    continue;
                }
                
                String [] fields = line.split("\t");
                if (fields.length != 6)
                {
                    throw new IllegalStateException("Unexpected number of columns in position substitution thresholds file " +
                            positionSubstitutionThresholdsFile.getName() + " at line " + lineNumber);
                }
                
                // NA is checked before parsing, so it means "no threshold" instead of raising the
                // non-numeric error.
                if (fields[5].equals("NA")) continue;
                
                // Joins fields 0 to 4 with tabs to reproduce the key layout above. For example,
                // amp1, chr1, 1000, C, T gives the same string that a matching variant produced.
                String key = StringUtils.join(fields, "\t", 0, 5);
                // Filtering here keeps the map limited to variants being reported and skips
                // parsing thresholds that would never be used.
                if (!keys.contains(key)) continue;
                
                Float threshold = null;
                try
                {
                    threshold = Float.parseFloat(fields[5]);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalStateException("Non-numeric allele fraction threshold in " +
                            positionSubstitutionThresholdsFile.getName() + " at line " + lineNumber);
                }
                
                // If a key appears on more than one row, the last row's threshold is kept.
                lookup.put(key, threshold);
            }
        }
        finally
        {
            reader.close();
        }
        return lookup;
    }

    /**
     * Loads per-library thresholds keyed by barcode, reference and alternate alleles, ignoring the
     * file's Sample column. Rows with an NA threshold or a key outside the variant set are
     * skipped.
     */
    private Map<String, Float> readDatasetSubstitutionThresholdsFile(File datasetSubstitutionThresholdsFile, Set<TargetedAmpliconVariant> variants) throws IOException
    {
        Map<String, Float> lookup = new HashMap<>();
        if (datasetSubstitutionThresholdsFile == null) return lookup;

        IOUtil.assertFileIsReadable(datasetSubstitutionThresholdsFile);
        
        Set<String> keys = new HashSet<>();
        for (TargetedAmpliconVariant variant : variants)
        {
            String key = variant.getBarcode() + "\t" +
                    variant.getReferenceBases() + "\t" +
                    variant.getAlternateBases();
            
            keys.add(key);
        }

        BufferedReader reader = new BufferedReader(new FileReader(datasetSubstitutionThresholdsFile));
        try
        {
            String line = null;
            int lineNumber = 0;
            boolean first = true;
            while ((line = reader.readLine()) != null)
            {
                ++lineNumber;
                
                if (first)
                {
                    // The header must match exactly, because the ID, reference and alternate
                    // columns are read by fixed index.
                    if (!line.equals("ID\tSample\tReference base\tAlternate allele\tAllele fraction threshold"))
                    {
                        throw new IllegalStateException("Unrecognized header in " + datasetSubstitutionThresholdsFile.getName());
                    }
                    first = false;
                    continue;
                }
                
                String [] fields = line.split("\t");
                if (fields.length != 5)
                {
                    throw new IllegalStateException("Unexpected number of columns in " +
                            datasetSubstitutionThresholdsFile.getName() + " at line " + lineNumber);
                }

                if (fields[4].equals("NA")) continue;

                // Fields 0, 2 and 3 are ID, reference base and alternate allele. Field 1 (Sample)
                // is skipped so these keys line up with the barcode-based variant keys built
                // above.
                String key = fields[0] + "\t" + fields[2] + "\t" + fields[3];
                if (!keys.contains(key)) continue;
                
                Float threshold = null;
                try
                {
                    threshold = Float.parseFloat(fields[4]);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalStateException("Non-numeric allele fraction threshold in " +
                            datasetSubstitutionThresholdsFile.getName() + " at line " + lineNumber);
                }
                
                // If a key appears on more than one row, the last row's threshold is kept.
                lookup.put(key, threshold);
            }
        }
        finally
        {
            reader.close();
        }
        return lookup;
    }

    /**
     * Replaces each variant's barcode with the first barcode of its sample, so calls from any
     * replicate of a sample land on one row; barcodes missing from the sample sheet are left as
     * they are. The set removes the resulting repeats, and sorting by the variants' natural
     * ordering fixes the order of output rows.
     */
    private List<TargetedAmpliconVariant> getPrimaryVariants(SampleMetadata sampleMetadata, Map<String, List<String>> sampleBarcodeMapping, Collection<TargetedAmpliconVariant> variants)
    {
        Set<TargetedAmpliconVariant> variantSet = new HashSet<>();
        for (TargetedAmpliconVariant variant : variants)
        {
            String barcode = variant.getBarcode();
            String sample = sampleMetadata.getSample(barcode);
            if (sample != null)
            {
                // The mapping must hold a non-empty list for any sample the sheet knows. With
                // barcodes [B1, B2, B3], a call made on B3 becomes a B1 variant.
                barcode = sampleBarcodeMapping.get(sample).get(0);
            }
            TargetedAmpliconVariant primaryVariant = new TargetedAmpliconVariant(variant);
            primaryVariant.setBarcode(barcode);
            variantSet.add(primaryVariant);
        }
        List<TargetedAmpliconVariant> variantList = new ArrayList<>();
        variantList.addAll(variantSet);
        Collections.sort(variantList);
        return variantList;
    }

    /**
     * Returns the barcodes that fill a row's replicate columns: every barcode of the sample in
     * mapping order, or the barcode alone when the sample sheet lacks it. Entry i of this list
     * fills replicate column i+1.
     */
    private List<String> getReplicateBarcodes(String barcode, SampleMetadata sampleMetadata, Map<String, List<String>> sampleBarcodeMapping)
    {
        List<String> barcodes = new ArrayList<>();
        String sample = sampleMetadata.getSample(barcode);
        if (sample == null)
        {
            barcodes.add(barcode);
        }
        else
        {
            barcodes.addAll(sampleBarcodeMapping.get(sample));
        }
        return barcodes;
    }

    /**
     * Builds an annotation table from the CSQ INFO field. The header description supplies the
     * column names, and each record's CSQ value supplies one row, keyed by chromosome, start,
     * reference and first alternate allele.
     */
    private Metadata readVepAnnotations(File vcfFile)
    {
        Metadata annotation = new Metadata();
        VCFFileReader reader = new VCFFileReader(vcfFile, false);
        try
        {
            VCFInfoHeaderLine header = reader.getFileHeader().getInfoHeaderLine("CSQ");
            if (header == null)
            {
                throw new RuntimeException("Could not find Ensembl VEP header line in VCF file " + vcfFile.getName()); 
            }

            String description = header.getDescription();
            // Drops everything up to and including "Format:" and any spaces after it. A
            // description ending in "Format: Allele|Consequence|SYMBOL" therefore yields three
            // field names.
            description = description.replaceFirst(".*Format: *", "");
            String [] fields = description.split("\\|");
            int fieldCount = fields.length;
            // A single field means the description held no pipe-separated format.
            if (fieldCount <= 1)
            {
                throw new RuntimeException("Could not parse Ensembl VEP header line in VCF file " + vcfFile.getName()); 
            }
            annotation.setFields(fields);

            CloseableIterator<VariantContext> iterator = reader.iterator();
            while (iterator.hasNext())
            {
                VariantContext variantContext = iterator.next();
                // Every record must carry a CSQ value; a record without one stops the task.
                String values = variantContext.getCommonInfo().getAttributeAsString("CSQ", null);
                if (values == null)
                {
                    throw new RuntimeException("Could not find Ensembl VEP annotations for " + variantContext.toString());
                }
                // "&" separators inside values become commas. The -1 limit keeps trailing empty
                // fields, so a value whose last columns are blank still has fieldCount entries.
                fields = values.replaceAll("&", ",").split("\\|", -1);
                if (fields.length != fieldCount)
                {
                    throw new RuntimeException("Unexpected number of Ensembl VEP fields in variant " + variantContext.toString());
                }

                // Only the first alternate allele forms the key, so each record stores a single
                // annotation row.
                Variant variant = new Variant(
                        variantContext.getContig(),
                        variantContext.getStart(),
                        variantContext.getReference().getBaseString(),
                        variantContext.getAlternateAllele(0).getBaseString());
                // writeCombinedDetails looks rows up with variant.getStringRepresentation(), so
                // keys built here and there must produce the same strings for annotations to
                // appear.
                annotation.addValues(variant.getStringRepresentation(), fields, true);
            }
        }
        finally
        {
            reader.close();
        }
        return annotation;
    }

    /**
     * When the annotation header lacks the field, this returns an empty string and logs a warning
     * on every call, so each row still gets a blank cell for that column.
     */
    private String getValue(String key, String field, Metadata metadata)
    {
        if (!metadata.hasField(field))
        {
            logger.warn("Could not find annotation: " + field);
            return "";
        }
        return metadata.getValue(key, field);
    }

    /**
     * Writes the header, then one row per primary variant. The column order in the header and in
     * each row must stay in step. Each replicate-dependent group is repeated maxReplicates times,
     * and smaller samples are padded with empty cells.
     */
    private void writeCombinedDetails(
            File combinedVariantsFile,
            SampleMetadata sampleMetadata,
            Map<String, List<String>> sampleBarcodeMapping,
            Map<String, Interval> targets,
            Map<TargetedAmpliconVariant, VariantContext> variantLookup,
            Set<TargetedAmpliconVariant> specificVariants,
            Map<TargetedAmpliconVariant, Number[]> depthAndAlleleFractionLookup,
            Map<String, Float> positionSubstitutionThresholdLookup,
            Map<String, Float> datasetSubstitutionThresholdLookup,
            Metadata vepAnnotations) throws IOException
    {
        // Starting at 1 guarantees at least one column per group even for an empty mapping. For
        // example, samples with 2 and 3 replicates give 3, with headers "Barcode 1" to "Barcode
        // 3"; when the maximum is 1, the numbers are left off.
        int maxReplicates = 1;
        for (List<String> barcodeList : sampleBarcodeMapping.values())
        {
            maxReplicates = Math.max(maxReplicates, barcodeList.size());
        }
        
        Set<TargetedAmpliconVariant> allVariants = new HashSet<>();
        // Called variants enter with the barcode of their own VCF; getPrimaryVariants later moves
        // them onto the sample's first barcode.
        allVariants.addAll(variantLookup.keySet());
        
        // Add specific variants for which we want information. However where
        // the specific variants are also from the main variant collection
        // we won't want to add those again (they will have the same primary barcode).
        // For example if the specific variant file actually holds all called variants!
        
        Set<TargetedAmpliconVariant> expandedVariants = expandVariants(variantLookup.keySet(), sampleMetadata, sampleBarcodeMapping);
        for (TargetedAmpliconVariant specificVariant : specificVariants)
        {
            // expandedVariants holds every replicate version of the called variants. A specific
            // variant that was also called on any replicate is therefore not added again, and only
            // the rest add new rows.
            if (!expandedVariants.contains(specificVariant))
            {
                allVariants.add(specificVariant);
            }
        }

        // Row order and the replicate grouping both come from this sorted, barcode-collapsed list.
        List<TargetedAmpliconVariant> variants = getPrimaryVariants(sampleMetadata, sampleBarcodeMapping, allVariants);

        // The reference index is opened only when a reference file is set, and it is closed in the
        // finally block after the writer.
        IndexedFastaSequenceFile referenceSequenceIndex =
            (referenceSequenceFile == null) ? null : new IndexedFastaSequenceFile(referenceSequenceFile);

        PrintWriter writer = new PrintWriter(new FileWriter(combinedVariantsFile));
        try
        {
            // The Patient, Sample and Sample type columns appear only when the sample sheet has
            // values for those fields, and each row prints them under the same flags.
            boolean writePatientId = sampleMetadata.isFieldPopulated("Patient");
            boolean writeSampleName = sampleMetadata.isFieldPopulated("Sample");
            boolean writeSampleType = sampleMetadata.isFieldPopulated("Sample type");

            if (writePatientId) writer.print("Patient\t");
            if (writeSampleName) writer.print("Sample\t");
            for (int i = 1; i <= maxReplicates; ++i)
            {
                // For three replicates this prints "Barcode 1", "Barcode 2" and "Barcode 3", each
                // followed by a tab.
                writer.print("Barcode" + (maxReplicates > 1 ? " " + i : "") + "\t");
            }
            writer.print("Variant type/consequence\t");
            writer.print("Symbol (Gene ID)\t");
            writer.print("cDNA effect\t");
            writer.print("Protein effect\t");
            writer.print("Codons\t");
            writer.print("Chromosome\t");
            writer.print("Position\t");
            writer.print("Ref\t");
            // Alt is printed without a trailing tab; every column after it writes its own leading
            // tab.
            writer.print("Alt");
            if (addIGVExcelHyperlinks)
            {
                writer.print("\tIGV links");
            }
            writer.print("\t" + "Specific");
            writer.print("\t" + "Confidence");
            
            for (int i = 1; i <= maxReplicates; ++i)
            {
                writer.print("\tAllele fraction" + (maxReplicates > 1 ? " " + i : ""));
            }
            for (int i = 1; i <= maxReplicates; ++i)
            {
                writer.print("\tDepth" + (maxReplicates > 1 ? " " + i : ""));
            }
            for (int i = 1; i <= maxReplicates; ++i)
            {
                writer.print("\tFilter" + (maxReplicates > 1 ? " " + i : ""));
            }
            for (int i = 1; i <= maxReplicates; ++i)
            {
                writer.print("\tQuality" + (maxReplicates > 1 ? " " + i : ""));
            }
            
            writer.print("\t" + "Amplicon");
            writer.print("\t" + "PubMed");
            writer.print("\t" + "Gene");
            writer.print("\t" + "Exon");
            writer.print("\t" + "Intron");
            writer.print("\t" + "Existing variation");
            writer.print("\t" + "SIFT");
            writer.print("\t" + "PolyPhen");
            writer.print("\t" + "Clinical significance");
            writer.print("\t" + "1000 Genomes Frequency");
            writer.print("\t" + "gnomAD frequency");
            writer.print("\t" + "Offset from primer end");
            if (writeSampleType)
            {
                writer.print("\t" + "Sample type");
            }
            writer.print("\t" + "Indel length");
            // These three headers match the context cells written per row only when a reference
            // index is open.
            if (referenceSequenceIndex != null)
            {
                writer.print("\t5' context\t" + "Alleles\t" + "3' context");
            }
            // A single position threshold applies to the whole row, whereas library thresholds
            // follow in one column per replicate.
            writer.print("\t" + "Position noise threshold");
            for (int i = 1; i <= maxReplicates; ++i)
            {
                writer.print("\tLibrary noise threshold" + (maxReplicates > 1 ? " " + i : ""));
            }
            for (int i = 1; i <= maxReplicates; ++i)
            {
                writer.print("\tAllele fraction" + (maxReplicates > 1 ? " " + i : "") + " (independently computed)");
            }
            for (int i = 1; i <= maxReplicates; ++i)
            {
                writer.print("\tDepth" + (maxReplicates > 1 ? " " + i : "") + " (independently computed)");
            }
            
            writer.println();
            
            for (TargetedAmpliconVariant variant : variants)
            {
                // The replicate list sets both the barcode cells and the number of replicates that
                // getConfidence examines.
                List<String> replicateBarcodeList = getReplicateBarcodes(variant.getBarcode(), sampleMetadata, sampleBarcodeMapping);
                
                if (writePatientId)
                {
                    // The values are gathered across all of the sample's replicate barcodes and
                    // joined with commas.
                    writer.print(sampleMetadata.getConcatenatedUniqueValues(replicateBarcodeList, "Patient", ",") + "\t");
                }
                if (writeSampleName)
                {
                    writer.print(sampleMetadata.getConcatenatedUniqueValues(replicateBarcodeList, "Sample", ",") + "\t");
                }
                for (String barcode : replicateBarcodeList)
                {
                    writer.print(barcode + "\t");
                }
                // Pads the missing replicate columns. For example, a 2-replicate sample with
                // maxReplicates 3 gets one extra tab after its two barcodes.
                for (int i = replicateBarcodeList.size(); i < maxReplicates; ++i)
                {
                    writer.print("\t");
                }
                
                String annotationKey = variant.getStringRepresentation();
                // For example, "missense_variant" prints as "nonsynonymous" and "intron_variant"
                // as "intron".
                writer.print(getValue(annotationKey, "Consequence", vepAnnotations).replaceAll("_variant", "").replace("missense", "nonsynonymous"));
                writer.print("\t");
                writer.print(getValue(annotationKey, "SYMBOL", vepAnnotations));
                writer.print("\t");
                // Strips a leading identifier made of capitals, digits and dots followed by a
                // colon, so "ABC123.1:c.35G>A" prints as "c.35G>A".
                String hgvsc = getValue(annotationKey, "HGVSc", vepAnnotations).replaceFirst("[A-Z0-9\\.]+:", "");
                writer.print(hgvsc);
                writer.print("\t");
                String hgvsp = getValue(annotationKey, "HGVSp", vepAnnotations).replaceFirst("[A-Z0-9\\.]+:", "");
                // Three-letter codes must be converted first, because the synonymous pattern in
                // reformatProteinEffect expects one-letter codes. For example, "p.Gly12Asp"
                // becomes "p.G12D".
                hgvsp = convertThreeLetterToOneLetterAminoAcidCodes(hgvsp);
                hgvsp = reformatProteinEffect(hgvsp);
                writer.print(hgvsp);
                writer.print("\t");
                writer.print(getValue(annotationKey, "Codons", vepAnnotations));
                writer.print("\t");
                writer.print(variant.getChromosome());
                writer.print("\t");
                writer.print(variant.getPosition());
                writer.print("\t");
                writer.print(variant.getReferenceBases());
                writer.print("\t");
                String alternateAllele = variant.getAlternateBases();
                writer.print(alternateAllele);
                if (addIGVExcelHyperlinks)
                {
                    // Writes a spreadsheet hyperlink formula that points a local viewer at
                    // chromosome:position.
                    writer.print("\t=hyperlink(\"http://localhost:60151/goto?locus=" + variant.getChromosome() + ":" + variant.getPosition() + "\", \"IGV\")");
                }
                writer.print("\t");
                // The row's variant carries the primary barcode, and specific variants were
                // created for every barcode of their sample, so this membership test covers the
                // whole row.
                boolean isSpecific = specificVariants.contains(variant);
                writer.print(isSpecific ? "yes" : "no");

                // Each replicate's cells come back in a fixed order: filter, allele fraction,
                // depth, quality, independent allele fraction, independent depth and library
                // threshold. The loops below print indexes 1, 2, 0 and 3 to match the header's
                // Allele fraction, Depth, Filter and Quality groups.
                String [][] variantDetails = getReplicateVariantDetails(variant, maxReplicates, replicateBarcodeList, variantLookup, depthAndAlleleFractionLookup, positionSubstitutionThresholdLookup, datasetSubstitutionThresholdLookup);
                
                // Only the sample's real replicates are graded; padded columns are passed in but
                // not examined.
                writer.print("\t" + getConfidence(variantDetails, replicateBarcodeList.size(), maxReplicates));

                for (int i = 0; i < maxReplicates; ++i)
                {
                    writer.print("\t" + variantDetails[i][1]);
                }
                for (int i = 0; i < maxReplicates; ++i)
                {
                    writer.print("\t" + variantDetails[i][2]);
                }
                for (int i = 0; i < maxReplicates; ++i)
                {
                    writer.print("\t" + variantDetails[i][0]);
                }
                for (int i = 0; i < maxReplicates; ++i)
                {
                    writer.print("\t" + variantDetails[i][3]);
                }
                
                writer.print("\t");
                writer.print(variant.getAmplicon());
                writer.print("\t");
                // PubMed IDs get a space after each comma.
                writer.print(getValue(annotationKey, "PUBMED", vepAnnotations).replace(",", ", "));
                writer.print("\t");
                writer.print(getValue(annotationKey, "Gene", vepAnnotations));
                writer.print("\t");
                // Exon and intron values such as "2/11" print as "2 of 11".
                writer.print(getValue(annotationKey, "EXON", vepAnnotations).replace("/", " of "));
                writer.print("\t");
                writer.print(getValue(annotationKey, "INTRON", vepAnnotations).replace("/", " of "));
                writer.print("\t");
                writer.print(getValue(annotationKey, "Existing_variation", vepAnnotations).replace(",", ", "));
                writer.print("\t");
                writer.print(getValue(annotationKey, "SIFT", vepAnnotations));
                writer.print("\t");
                writer.print(getValue(annotationKey, "PolyPhen", vepAnnotations));

                writer.print("\t");
                writer.print(getValue(annotationKey, "CLIN_SIG", vepAnnotations));
                writer.print("\t");
                // AF fills the 1000 Genomes frequency column and gnomAD_AF fills the gnomAD
                // column, matching the header order.
                writer.print(getValue(annotationKey, "AF", vepAnnotations));
                writer.print("\t");
                writer.print(getValue(annotationKey, "gnomAD_AF", vepAnnotations));
                writer.print("\t");
                
                // The offset is null when no targets were loaded or the variant has no amplicon,
                // and a null leaves the cell empty.
                Integer offsetFromPrimerEnd = getOffsetFromPrimerEnd(variant, targets);
                if (offsetFromPrimerEnd != null)
                {
                    writer.print(offsetFromPrimerEnd);
                }
                if (writeSampleType)
                {
                    writer.print("\t" + sampleMetadata.getConcatenatedUniqueValues(replicateBarcodeList, "Sample type", ","));
                }
                writer.print("\t");
                // The length is positive for insertions and negative for deletions: ref A with alt
                // ATT prints 2, ref ATT with alt A prints -2, and substitutions print nothing.
                int length = variant.getAlternateBases().length() - variant.getReferenceBases().length();
                if (length != 0)
                {
                    writer.print(length);
                }
                if (referenceSequenceIndex != null)
                {
                    writer.print("\t");
                    // Coordinates are 1-based and inclusive, so with start 1000 and a context
                    // length of 5 this fetches positions 995 to 999.
                    String context = new String(referenceSequenceIndex.getSubsequenceAt(variant.getChromosome(), variant.getStart() - sequenceContextLength, variant.getStart() - 1).getBases());
                    writer.print(context);
                    writer.print("\t");
                    writer.print(variant.getReferenceBases() + "/" + alternateAllele);
                    writer.print("\t");
                    // The 3' context starts one base after getEnd(), so the reference bases of the
                    // variant appear only in the Alleles cell.
                    context = new String(referenceSequenceIndex.getSubsequenceAt(variant.getChromosome(), variant.getEnd() + 1, variant.getEnd() + sequenceContextLength).getBases());
                    writer.print(context);
                }

                // This key uses the same layout as readPositionSubstitutionThresholdsFile; any
                // other layout would find no threshold.
                String key = variant.getAmplicon() + "\t" + variant.getChromosome() + "\t" + variant.getPosition() + "\t" + variant.getReferenceBases() + "\t" + alternateAllele;
                Float positionSubstitutionThreshold = positionSubstitutionThresholdLookup.get(key);
                
                writer.print("\t");
                if (positionSubstitutionThreshold != null)
                {
                    writer.print(String.format("%.4f", positionSubstitutionThreshold));
                }
                // Library thresholds come from index 6, followed by the independent allele
                // fraction (index 4) and the independent depth (index 5) groups.
                for (int i = 0; i < maxReplicates; ++i)
                {
                    writer.print("\t" + variantDetails[i][6]);
                }
                for (int i = 0; i < maxReplicates; ++i)
                {
                    writer.print("\t" + variantDetails[i][4]);
                }
                for (int i = 0; i < maxReplicates; ++i)
                {
                    writer.print("\t" + variantDetails[i][5]);
                }
                
                writer.println();
            }
        }
        finally
        {
            writer.close();
            if (referenceSequenceIndex != null) referenceSequenceIndex.close();
        }
    }

    /**
     * Returns the distance from the variant to the nearer end of its amplicon's target, counting
     * the edge base as 1. For example, target 100 to 200 with a substitution at 105 gives min(5,
     * 95) + 1 = 6. An amplicon missing from the targets, or on another chromosome, stops the task.
     */
    private Integer getOffsetFromPrimerEnd(TargetedAmpliconVariant variant, Map<String, Interval> targets)
    {
        if (targets.isEmpty()) return null;

        String amplicon = variant.getAmplicon();
        if (amplicon == null || amplicon.isEmpty()) return null;

        Interval target = targets.get(amplicon);
        if (target == null)
        {
            throw new RuntimeException("Could not find target interval for amplicon " + amplicon);
        }

        if (!target.getContig().equals(variant.getChromosome()))
        {
            throw new RuntimeException("Mismatching chromosomes for variant " + variant.getStringRepresentation() + " and associated amplicon " + amplicon);
        }

        int start = variant.getStart();
        int end = variant.getEnd();
        
        if (variant.getAlternateBases().length() > variant.getReferenceBases().length())
        {
            // Insertions are treated as ending one base to the right
            // of the reported position.
            end++;
        }
        
        // An insertion at position 200 in that target gets end 201 and therefore offset min(100,
        // -1) + 1 = 0.
        return Math.min(start - target.getStart(), target.getEnd() - end) + 1;
    }

    /**
     * Returns a string array lookup.
     * First axis index is the replicate. Second axis holds the details of the call
     * for just that replicate: filters, allele fraction, depth, quality, independently
     * computed allele fraction, independently computed depth and library noise threshold.
     */
    private String [][] getReplicateVariantDetails(
            TargetedAmpliconVariant variant,
            int maxReplicates,
            List<String> replicateBarcodes,
            Map<TargetedAmpliconVariant, VariantContext> variantLookup,
            Map<TargetedAmpliconVariant, Number[]> depthAndAlleleFractionLookup,
            Map<String, Float> positionSubstitutionThresholdLookup,
            Map<String, Float> datasetSubstitutionThresholdLookup)
    {
        // Each replicate has seven cells, all starting as empty strings so that absent data prints
        // as a blank cell rather than "null".
        int fieldsPerReplicate = 7;
        String [][] values = new String [maxReplicates][];
        for (int i = 0; i < maxReplicates; ++i)
        {
            values[i] = new String [fieldsPerReplicate];
            for (int j = 0; j < fieldsPerReplicate; ++j)
            {
                values[i][j] = "";
            }
        }
        
        String alternateAllele = variant.getAlternateBases();
        
        // One filter list is reused across replicates and cleared at the start of each pass.
        List<String> filters = new ArrayList<>();
        for (int i = 0; i < replicateBarcodes.size(); ++i)
        {
            String barcode = replicateBarcodes.get(i);
            TargetedAmpliconVariant replicate = new TargetedAmpliconVariant(variant);
            replicate.setBarcode(barcode);
            
            filters.clear();
            // Looking up the replicate key finds the call made in that barcode's own VCF, if there
            // is one.
            VariantContext replicateVariantContext = variantLookup.get(replicate);
            if (replicateVariantContext != null)
            {
                filters.addAll(replicateVariantContext.getFilters());
                
                Double alleleFraction = getVariantAlleleFraction(replicate, replicateVariantContext);
                if (alleleFraction != null)
                {
                    // The fraction is printed to three decimals, e.g. 0.1234 prints as 0.123.
                    values[i][1] = String.format("%.3f", alleleFraction);
                }

                Integer depth = getDepth(replicateVariantContext);
                if (depth != null)
                {
                    values[i][2] = Integer.toString(depth);
                }
                
                // The phred-scaled QUAL is rounded to a whole number.
                values[i][3] = Long.toString(Math.round(replicateVariantContext.getPhredScaledQual()));
            }

            String key = variant.getAmplicon() + "\t" +
                    variant.getChromosome() + "\t" +
                    variant.getPosition() + "\t" +
                    variant.getReferenceBases() + "\t" +
                    alternateAllele;
            Float positionSubstitutionThreshold = positionSubstitutionThresholdLookup.get(key);
            
            // Dataset thresholds are stored per barcode, so each replicate can get a different
            // value and a different DatasetNoise result.
            key = barcode + "\t" + variant.getReferenceBases() + "\t" + alternateAllele;
            Float datasetSubstitutionThreshold = datasetSubstitutionThresholdLookup.get(key);
            if (datasetSubstitutionThreshold != null)
            {
                values[i][6] = String.format("%.4f", datasetSubstitutionThreshold);
            }

            Number[] depthAndAlleleFraction = depthAndAlleleFractionLookup.get(replicate);
            if (depthAndAlleleFraction != null)
            {
                // These casts rely on readCountsFile storing an Integer depth and a Float (or
                // null) fraction.
                values[i][5] = Integer.toString((Integer) depthAndAlleleFraction[0]);
                if (depthAndAlleleFraction[1] != null)
                {
                    float alleleFraction = (Float) depthAndAlleleFraction[1];
                    values[i][4] = String.format("%.3f", alleleFraction);

                    // The noise filters compare the read-count allele fraction, not the VCF one.
                    // For example, a fraction of 0.004 against a position threshold of 0.01 adds
                    // PositionNoise.
                    if ((positionSubstitutionThreshold != null) && (alleleFraction < positionSubstitutionThreshold))
                    {
                        filters.add("PositionNoise");
                    }
                    
                    if ((datasetSubstitutionThreshold != null) && (alleleFraction < datasetSubstitutionThreshold))
                    {
                        filters.add("DatasetNoise");
                    }
                }
            }
            
            // A replicate without a VCF call shows "no call" even if noise filters were collected,
            // because filters are only reported for calls.
            if (replicateVariantContext == null)
            {
                values[i][0] = "no call";
            }
            else
            {
                // Sorting makes the joined text stable, e.g. "DatasetNoise,PositionNoise"; an
                // empty list prints as "pass".
                Collections.sort(filters);
                if (filters.isEmpty())
                {
                    filters.add("pass");
                }
                values[i][0] = StringUtils.join(filters, ",");
            }
        }
        return values;
    }

    /**
     * Reads DP from genotype 0; readVariants already rejected records that do not have exactly one
     * sample. Returns null when DP is absent.
     */
    private Integer getDepth(VariantContext variant)
    {
        Genotype genotype = variant.getGenotype(0);
        if (genotype.hasDP())
        {
            return genotype.getDP();
        }
        return null;
    }

    private Double getVariantAlleleFraction(TargetedAmpliconVariant variant, VariantContext variantContext)
    {
        // Some indels such as AAAAA -> AA require us to use a different base string to the
        // one recorded in the variant.
        String suffix = variantContext.getReference().getBaseString().replaceFirst(variant.getReferenceBases(), "");
        // With a VCF reference of AAAAA and a variant reference of AAA, the suffix is AA, so an
        // alternate of A is looked up as AAA among the record's alleles. The variant reference is
        // applied as a regular expression, and plain base letters match literally.
        String alternateAllele = variant.getAlternateBases() + suffix;
        
        Genotype genotype = variantContext.getGenotype(0);
        if (genotype.hasAD() && genotype.hasDP())
        {
            int dp = genotype.getDP();
            int [] ad = genotype.getAD();
            // AD[0] is the reference depth, so AD[i] belongs to alternate allele i-1; AD [900,
            // 100] with DP 1000 gives 0.1. The result is null when the allele is not found or AD
            // or DP is missing.
            for (int i = 1; i < ad.length; ++i)
            {
                Allele allele = variantContext.getAlternateAllele(i - 1);
                if (alternateAllele.equals(allele.getBaseString()))
                {
                    return (double) ad[i] / dp;
                }
            }
        }
        return null;
    }

    /**
     * Determines the confidence of a call from the number of replicates that have a
     * "pass" filter and either no known depth or a depth of at least the coverage threshold.
     * The confidence is "high" if all replicates satisfy these criteria, "low" if none
     * do and "medium" otherwise.
     */
    private String getConfidence(String [][] values, int numberOfReplicates, int maxReplicates)
    {
        // Count replicates that passed filtering with sufficient (or unknown) depth
        int passCount = 0;
        // Only real replicates are counted. Index 0 holds the filter text, so any extra filter or
        // "no call" disqualifies a replicate; index 2 holds the VCF depth.
        for (int i = 0; i < numberOfReplicates; ++i)
        {
            if (values[i][0].equalsIgnoreCase("pass"))
            {
                if (values[i][2].isEmpty())
                {
                    passCount++;
                }
                else
                {
                    int depth = Integer.parseInt(values[i][2]);
                    if (depth >= coverageThreshold)
                    {
                        passCount++;
                    }
                }
            }
        }
        // Example with three replicates and a threshold of 100: pass at depth 500, pass at depth
        // 50 and no call give one pass, hence "medium".
        if (passCount == 0)
        {
            return "low";
        }
        else if (passCount == numberOfReplicates)
        {
            return "high";
        }
        return "medium";
    }
    
    /**
     * Each three-letter code is replaced by the one-letter code at the same index, so the two
     * arrays must stay aligned. For example, "p.Gly12Asp" becomes "p.G12D". "Ter" is not in the
     * list and is left for reformatProteinEffect.
     */
    private String convertThreeLetterToOneLetterAminoAcidCodes(String s)
    {
        for (int i = 0; i < AMINO_ACID_THREE_LETTER_CODES.length; ++i)
        {
            String aa3 = AMINO_ACID_THREE_LETTER_CODES[i];
            String aa1 = AMINO_ACID_ONE_LETTER_CODES[i];
            s = s.replaceAll(aa3, aa1);
        }
        return s;
    }
    
    /**
     * Matches synonymous protein effects such as "p.S61=", capturing the amino acid.
     * Assumes three letter amino acid codes have already been replaced with one letter equivalents.
     */
    Pattern hgvspEqualsPattern = Pattern.compile("^p.([A-Za-z]+)\\d+=$");

    /**
     * Replaces the first "Ter" with "*" and the trailing "=" of synonymous protein
     * effects with the amino acid, e.g. "p.S61=" becomes "p.S61S".
     */
    private String reformatProteinEffect(String hgvs)
    {
        // For example, "p.Q61Ter" becomes "p.Q61*".
        hgvs = hgvs.replaceFirst("Ter", "*");
        
        Matcher matcher = hgvspEqualsPattern.matcher(hgvs);
        if (matcher.matches())
        {
            String aa = matcher.group(1);
            // The trailing "=" is replaced by the captured amino acid, so "p.S61=" becomes
            // "p.S61S".
            hgvs = hgvs.replaceFirst("=$", aa);
        }
        return hgvs;
    }

    /**
     * Runs the task once against a fixed local project directory. It reads only the indel VCFs,
     * writes an indel report with hyperlinks, and passes no monitor.
     */
    public static void main(String[] args) throws Throwable
    {
        String id = "SLX-13775";
        String dir = "/data/dev/pipelines/ampliconseq/" + id;
        String type = "indel";
        
        CombineVariantDetailsTask task = new CombineVariantDetailsTask();
        
        // The pattern captures the text between the project prefix's dot and the next dot, so a
        // name of the form prefix.B01.indel.vcf gives B01.
        task.setIdRegex(id + "\\.([^\\.]*)\\..*");
        task.setSampleSheet(new File(dir + "/samples.txt"));
        task.setTargetIntervals(new File(dir + "/targets.txt"));
        task.setReferenceSequence(new File(dir + "/hsa.GRCh38.fa"));

        File vcfDir = new File(dir + "/output/vcf");
        File [] vcfFiles = vcfDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // Only files ending in .indel.vcf are passed, which matches the indel type used in
                // the output file name.
                return name.endsWith(".indel.vcf");
            }
        });
        task.setVcfs(vcfFiles);
        
        task.setVepVcf(new File(dir + "/temp/" + id + ".vep.vcf"));
        task.setReadCounts(new File(dir + "/output/" + id + ".read_counts.txt"));
        task.setPositionSubstitutionThresholds(new File(dir + "/temp/" + id + ".position_substitution_af_thresholds.txt"));
        task.setDatasetSubstitutionThresholds(new File(dir + "/temp/" + id + ".dataset_substitution_af_thresholds.txt"));
        task.setCombinedVariants(new File(dir + "/" + id + "." + type + ".txt"));
        task.setAddIGVExcelHyperlinks(true);
        // execute never reads its monitor argument, so null is accepted here.
        task.execute(null);
    }
}
