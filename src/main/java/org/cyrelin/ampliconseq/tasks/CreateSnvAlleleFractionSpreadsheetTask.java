/*
 * Builds a table of variant allele fractions, with one row per dataset and one column per SNV, and
 * writes it both as a tab-separated text file and as a POI spreadsheet workbook. execute loads
 * dataset IDs from the sample sheet and the SNV list from a tabular variants file or a combined
 * SNV file. It then sums depth and alternate-base counts from a read counts file into two
 * dataset-by-SNV matrices that share the same row and column indexes.
 * flagReplicateSampleDifferences marks SNVs whose fractions disagree between datasets of the same
 * sample. writeAlleleFractionSpreadsheet turns the matrices and flags into both outputs, ordering
 * rows with sortDatasetIds.
 */
package org.cyrelin.ampliconseq.tasks;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.cyrelin.ampliconseq.util.SampleMetadata;
import org.cyrelin.ampliconseq.variant.Variant;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

/**
 * Fields hold only configuration; all matrices are local to execute, so one instance can be
 * executed again after its files are changed.
 */
public class CreateSnvAlleleFractionSpreadsheetTask extends AbstractJavaTask
{
    /**
     * Default minimum summed depth a dataset needs at an SNV before its fraction is compared or
     * written; lower depths appear as blank cells.
     */
    private static final int    MIN_DEPTH                         = 100;
    /**
     * Default largest absolute difference allowed between two fractions of the same sample; for
     * example, 0.50 against 0.20 differs by 0.30 and is flagged.
     */
    private static final double MAX_ALLELE_FRACTION_DIFFERENCE    = 0.25;
    
    /**
     * Alternates tried at every read count position; each base also needs its own count column in
     * the read counts header.
     */
    private static final String[] BASES = new String[] { "A", "C", "G", "T" };
    
    // Column headers in the read counts TSV file

    private static final String DATASET_ID_COLUMN     = "ID";
    private static final String CHROMOSOME_COLUMN     = "Chromosome";
    private static final String POSITION_COLUMN       = "Position";
    private static final String REFERENCE_BASE_COLUMN = "Reference base";
    private static final String DEPTH_COLUMN          = "Depth";
    
    /**
     * Columns required in the combined SNV file; Chromosome and Position use the same header text
     * as the read counts file.
     */
    private static final String REF_COLUMN                    = "Ref";
    private static final String ALT_COLUMN                    = "Alt";
    private static final String CONFIDENCE_COLUMN             = "Confidence";

    /**
     * Each is checked after the header is parsed, and a missing one aborts with
     * IllegalStateException.
     */
    private static final String[] READ_COUNT_COLUMN_HEADERS =
    {
            DATASET_ID_COLUMN, CHROMOSOME_COLUMN, POSITION_COLUMN, REFERENCE_BASE_COLUMN, DEPTH_COLUMN
    };
    
    private static final String[] SNV_COLUMN_HEADERS =
    {
            CHROMOSOME_COLUMN, POSITION_COLUMN, REF_COLUMN, ALT_COLUMN, CONFIDENCE_COLUMN
    };
    
    /**
     * Accepted confidence levels in the combined SNV file; values are lower-cased before lookup,
     * so High or MEDIUM also pass.
     */
    private static final Set<String> ACCEPTABLE_CONFIDENCE_VALUES = new HashSet<>();
    static
    {
        ACCEPTABLE_CONFIDENCE_VALUES.add("high");
        ACCEPTABLE_CONFIDENCE_VALUES.add("medium");
    }

    /**
     * sampleSheet, readCountsFile, alleleFractionFile and alleleFractionSpreadsheet are used
     * without null checks, so they must be set before execute.
     */
    private File       sampleSheet;
    /**
     * When both are set, snvVariantsFile wins over combinedSnvFile; with neither set, the SNV list
     * is empty and the outputs carry only the sample columns.
     */
    private File       snvVariantsFile;
    private File       combinedSnvFile;
    private File       readCountsFile;
    private File       alleleFractionFile;
    private File       alleleFractionSpreadsheet;
    /**
     * Installed as POI's temporary file directory when the spreadsheet is written.
     */
    private File       tempDir;
    
    private int        minDepth                      = MIN_DEPTH;
    private double     maxAlleleFractionDifference   = MAX_ALLELE_FRACTION_DIFFERENCE;
    
    public File getSampleSheet()
    {
        return sampleSheet;
    }
    
    public void setSampleSheet(File sampleSheet)
    {
        this.sampleSheet = sampleSheet;
    }
    
    public File getSnvVariants()
    {
        return snvVariantsFile;
    }

    public void setSnvVariants(File snvVariantsFile)
    {
        this.snvVariantsFile = snvVariantsFile;
    }
    
    public File getCombinedSnvFile()
    {
        return combinedSnvFile;
    }

    public void setCombinedSnvFile(File combinedSnvFile)
    {
        this.combinedSnvFile = combinedSnvFile;
    }

    public File getReadCountsFile()
    {
        return readCountsFile;
    }

    public void setReadCountsFile(File readCountsFile)
    {
        this.readCountsFile = readCountsFile;
    }
    
    public File getAlleleFractionFile()
    {
        return alleleFractionFile;
    }

    public void setAlleleFractionFile(File alleleFractionFile)
    {
        this.alleleFractionFile = alleleFractionFile;
    }

    public File getAlleleFractionSpreadsheet()
    {
        return alleleFractionSpreadsheet;
    }

    public void setAlleleFractionSpreadsheet(File alleleFractionSpreadsheet)
    {
        this.alleleFractionSpreadsheet = alleleFractionSpreadsheet;
    }
    
    public File getTempDir()
    {
        return tempDir;
    }

    public void setTempDir(File tempDir)
    {
        this.tempDir = tempDir;
    }

    
    public int getMinDepth()
    {
        return minDepth;
    }

    /**
     * Used both for flagging and for writing; a value of 0 or below admits every nonzero depth,
     * because zero depths are skipped separately.
     */
    public void setMinDepth(int minDepth)
    {
        this.minDepth = minDepth;
    }
    
    public double getMaxAlleleFractionDifference()
    {
        return maxAlleleFractionDifference;
    }

    /**
     * Compared with a strict greater-than, so a difference exactly equal to this limit is not
     * flagged.
     */
    public void setMaxAlleleFractionDifference(double maxAlleleFractionDifference)
    {
        this.maxAlleleFractionDifference = maxAlleleFractionDifference;
    }

    
    /**
     * Reads all inputs, fills the matrices, then flags and writes; the TaskMonitor is never
     * consulted, which is why main can pass null.
     */
    @Override
    public void execute(TaskMonitor taskMonitor) throws Throwable
    {
        SampleMetadata sampleMetadata = new SampleMetadata(sampleSheet);
        
        // Sorting fixes a row index for each dataset, shared by depths, variantAlleleCounts and
        // flagged.
        List<String> datasetIds = new ArrayList<>(sampleMetadata.getKeys());
        Collections.sort(datasetIds);
        
        Map<String,Integer> datasetIndexes = new HashMap<>();
        int index = 0;
        for (String datasetId : datasetIds)
        {
            datasetIndexes.put(datasetId, index);
            index++;
        }

        List<Variant> snvs = new ArrayList<>();
        if (snvVariantsFile != null)
        {
            snvs = Variant.readTabularFile(snvVariantsFile);
        }
        else if (combinedSnvFile != null)
        {
            snvs = readCombinedSnvFile(combinedSnvFile);
        }

        // Column index of each SNV, looked up later with a Variant built the same way from each
        // read count line.
        Map<Variant,Integer> snvIndexes = new HashMap<>();
        index = 0;
        for (Variant snv : snvs)
        {
            snvIndexes.put(snv, index);
            index++;
        }
        
        // Java zero-fills these arrays, so a dataset and SNV pair with no read count line keeps
        // depth 0 and is treated as missing later.
        int[][] depths = new int[datasetIds.size()][snvs.size()];
        int[][] variantAlleleCounts = new int[datasetIds.size()][snvs.size()];

        BufferedReader reader = new BufferedReader(new FileReader(readCountsFile));
        try
        {
            Map<String,Integer> fieldIndexes = new HashMap<>();
            String  line = null;
            int     lineCount = 0;
            int     fieldCount = 0;
            boolean first = true;
            // lineCount includes blank lines, so error messages report the physical line in the
            // file.
            while ((line = reader.readLine()) != null)
            {
                lineCount++;
                // Blank lines are skipped before the header check, so leading blank lines never
                // become the header.
                if (line.trim().isEmpty()) continue;
                
                String[] fields = line.split("\t", -1);
                if (first)
                {
                    first = false;
                    fieldCount = fields.length;
                    
                    // Per-base headers such as "G count" are stored under the bare letter G, so
                    // they can be looked up by BASES; a header repeated after that renaming aborts
                    // the run.
                    for (int i = fields.length - 1; i >= 0; i--)
                    {
                        String field = fields[i];
                        if (field.matches("^[ACGT] count$"))
                        {
                            field = field.replaceFirst(" count$", "");
                        }
                        
                        if (fieldIndexes.containsKey(field))
                        {
                            throw new IllegalStateException("Multiple " + field + " columns in file " + readCountsFile.getName());
                        }
                        
                        fieldIndexes.put(field, i);
                    }
                    
                    for (String expectedField : READ_COUNT_COLUMN_HEADERS)
                    {
                        if (!fieldIndexes.containsKey(expectedField))
                        {
                            throw new IllegalStateException(expectedField + " column not found in file " + readCountsFile.getName());
                        }
                    }

                    for (String base : BASES)
                    {
                        if (!fieldIndexes.containsKey(base))
                        {
                            throw new RuntimeException("Column for " + base + " counts not found in file " + readCountsFile.getName());
                        }
                    }
                    
                    // The header row carries no counts.
                    continue;
                }
                
                //
                // Check there are the correct number of columns in every line.
                //
                if (fields.length != fieldCount)
                {
                    throw new RuntimeException("Expecting " + fieldCount + " columns at line " + lineCount + 
                            " of sample file " + readCountsFile.getName() + " but found " + fields.length);
                }
        
                // Lines for datasets absent from the sample sheet are ignored.
                final String datasetId = fields[fieldIndexes.get(DATASET_ID_COLUMN)];
                
                Integer datasetIndex = datasetIndexes.get(datasetId);
                if (datasetIndex == null) continue;

                String chromosome = fields[fieldIndexes.get(CHROMOSOME_COLUMN)];
                // A non-numeric position, depth or count throws NumberFormatException and ends the
                // task.
                int    position   = Integer.parseInt(fields[fieldIndexes.get(POSITION_COLUMN)]);
                String referenceBase = fields[fieldIndexes.get(REFERENCE_BASE_COLUMN)];
                
                // Each line describes one position, so all four bases are tried as alternates; a
                // key whose alternate equals the reference matches only if the SNV list holds such
                // an entry.
                for (String alternateAllele : BASES)
                {
                    Variant snv = new Variant(chromosome, position, referenceBase, alternateAllele);
                    
                    if (snvIndexes.containsKey(snv))
                    {
                        int snvIndex = snvIndexes.get(snv);

                        int depth = Integer.parseInt(fields[fieldIndexes.get(DEPTH_COLUMN)]);
                        int count = Integer.parseInt(fields[fieldIndexes.get(alternateAllele)]);
                        
                        // The += sums repeated lines for the same dataset and position; for
                        // example, depths 60 and 70 give 130, which together clear the default
                        // minimum of 100. Two SNVs at one position with different alternates each
                        // receive the full depth.
                        depths[datasetIndex][snvIndex] += depth;
                        variantAlleleCounts[datasetIndex][snvIndex] += count;
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }
        
        // Flagging reads the finished matrices, so it must run after the whole read counts file is
        // processed.
        boolean[][] flagged = flagReplicateSampleDifferences(sampleMetadata, datasetIds, snvs, depths, variantAlleleCounts);
        
        writeAlleleFractionSpreadsheet(alleleFractionSpreadsheet, alleleFractionFile, sampleMetadata, 
                datasetIds, snvs, depths, variantAlleleCounts, flagged);
    }
    
    
    /**
     * Collects SNVs from a tab-separated file with a header row, keeping rows whose confidence is
     * high or medium; a set drops repeated variants and the result is sorted in Variant's natural
     * order.
     */
    private List<Variant> readCombinedSnvFile(File file) throws Throwable
    {
        Set<Variant> variants = new HashSet<>();

        // The htsjdk check fails early, before any parsing, if the file is missing or unreadable.
        IOUtil.assertFileIsReadable(file);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            Map<String,Integer> columnLookup = new HashMap<>();
            
            String line = null;
            boolean first = true;
            while ((line = reader.readLine()) != null)
            {
                String[] fields = line.split("\t", -1);
                if (first)
                {
                    // Scanning right to left means a repeated header resolves to its leftmost
                    // column, whereas the read counts file rejects repeats.
                    for (int i = fields.length - 1; i >= 0; i--)
                    {
                        columnLookup.put(fields[i], i);
                    }
                    
                    for (String column : SNV_COLUMN_HEADERS)
                    {
                        if (!columnLookup.containsKey(column))
                        {
                            throw new IllegalStateException("Could not find column " + column + " in " + file.getName());
                        }
                    }
                    
                    first = false;
                    continue;
                }
                
                String confidence = fields[columnLookup.get(CONFIDENCE_COLUMN)];
                if (ACCEPTABLE_CONFIDENCE_VALUES.contains(confidence.toLowerCase()))
                {
                    String chromosome = fields[columnLookup.get(CHROMOSOME_COLUMN)];
                    int    position   = Integer.parseInt(fields[columnLookup.get(POSITION_COLUMN)]);
                    String referenceAllele = fields[columnLookup.get(REF_COLUMN)];
                    
                    // Several alternates in one row, such as A,T or A/T, each become a separate
                    // SNV and so a separate column.
                    String[] alternateAlleles = fields[columnLookup.get(ALT_COLUMN)].split("[,/]");
                    for (String alternateAllele : alternateAlleles)
                    {
                        Variant variant = new Variant(chromosome, position, referenceAllele, alternateAllele);
                        variants.add(variant);
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }

        List<Variant> variantList = new ArrayList<>();
        variantList.addAll(variants);
        // Sorting gives the HashSet's contents a fixed order, so columns come out the same on
        // every run.
        Collections.sort(variantList);
        
        return variantList;
    }


    /**
     * For each SNV and each sample, compares every pair of that sample's datasets that both reach
     * minDepth. If any pair differs by more than maxAlleleFractionDifference, every dataset of the
     * sample is flagged for that SNV, including datasets too shallow to be compared.
     */
    private boolean[][] flagReplicateSampleDifferences(SampleMetadata sampleMetadata, 
            List<String> datasetIds, List<Variant> snvs, int[][] depths, int[][] variantAlleleCounts)
    {
        boolean[][] flagged = new boolean[datasetIds.size()][snvs.size()];
        

        Map<String,Integer> datasetIndexLookup = new HashMap<>();
        
        for (int datasetIndex = 0; datasetIndex < datasetIds.size(); datasetIndex++)
        {
            String datasetId = datasetIds.get(datasetIndex);
            datasetIndexLookup.put(datasetId, datasetIndex);
        }

        Map<String,List<String>> sampleDatasetIdMapping = sampleMetadata.createSampleDatasetIdMapping(datasetIds);
        
        for (int snvIndex = 0; snvIndex < snvs.size(); snvIndex++)
        {
            for (String sample : sampleDatasetIdMapping.keySet())
            {
                boolean flag = false;
                
                List<String> sampleDatasetIds = sampleDatasetIdMapping.get(sample);
                
                // Stopping at size - 1 leaves the last dataset only as a j partner; a sample with
                // a single dataset has no pair and is never flagged.
                for (int i = 0; i < sampleDatasetIds.size() - 1; i++)
                {
                    int datasetIndex1 = datasetIndexLookup.get(sampleDatasetIds.get(i));
                    
                    int depth1 = depths[datasetIndex1][snvIndex];
                    // The depth1 == 0 test keeps a zero divisor out of the fraction even when
                    // minDepth is set to 0 or below.
                    if (depth1 == 0 || depth1 < minDepth) continue;
                    
                    int    variantAlleleCount1 = variantAlleleCounts[datasetIndex1][snvIndex];
                    double variantAlleleFraction1 = (double) variantAlleleCount1 / depth1;
                    
                    for (int j = i + 1; j < sampleDatasetIds.size(); j++)
                    {
                        int datasetIndex2 = datasetIndexLookup.get(sampleDatasetIds.get(j));
                        
                        int depth2 = depths[datasetIndex2][snvIndex];
                        if (depth2 == 0 || depth2 < minDepth) continue;
                        
                        int    variantAlleleCount2 = variantAlleleCounts[datasetIndex2][snvIndex];
                        double variantAlleleFraction2 = (double) variantAlleleCount2 / depth2;
                        
                        // Example: depth 200 with 100 alternate reads gives 0.5, and depth 150
                        // with 30 gives 0.2; the difference of 0.3 exceeds the default 0.25, so
                        // the sample is flagged.
                        if (Math.abs(variantAlleleFraction2 - variantAlleleFraction1) > maxAlleleFractionDifference)
                        {
                            flag = true;
                        }
                    }
                }
                
                if (flag)
                {
                    for (String datasetId : sampleDatasetIds)
                    {
                        int datasetIndex = datasetIndexLookup.get(datasetId);
                        flagged[datasetIndex][snvIndex] = true;
                    }
                }
            }
        }
        
        return flagged;
    }
    
    
    /**
     * Writes the same table twice, as plain tab-separated values to file and as a styled sheet to
     * spreadsheet, in step cell by cell; only the sheet has a Flagged column.
     */
    private void writeAlleleFractionSpreadsheet(File spreadsheet, File file, SampleMetadata sampleMetadata, 
            List<String> datasetIds, List<Variant> snvs, int[][] depths, int[][] variantAlleleCounts, boolean[][] flagged)
    {
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new FileWriter(file));
            
            // The strategy is static in POI, so this changes the temporary directory for all POI
            // use in the process.
            TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(tempDir));
            
            Workbook workbook = null;
            
            // The extension chooses the format: .xls in any case gets the in-memory HSSF binary
            // workbook, and any other name gets the streaming SXSSF xlsx workbook.
            if (spreadsheet.getName().toLowerCase().endsWith(".xls"))
            {
                workbook = new HSSFWorkbook();
            }
            else
            {
                workbook = new SXSSFWorkbook();
            }
            
            // Created once and reused for every flagged fraction cell.
            CellStyle flaggedCellStyle = workbook.createCellStyle();
            flaggedCellStyle.setFillForegroundColor(IndexedColors.PINK.index);
            flaggedCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font font = workbook.createFont();
            font.setColor(IndexedColors.WHITE.index);
            flaggedCellStyle.setFont(font);
            
            Sheet sheet = workbook.createSheet("AlleleFraction");

            //
            // Column headers
            //
            int rowNumber = 0;
            Row row = sheet.createRow(rowNumber);
            
            int columnNumber = 0;
            writer.print("Barcode");
            row.createCell(columnNumber).setCellValue("Barcode");
            
            // Optional columns appear only when the sample sheet populates the field; the same
            // booleans decide whether each data row writes a value, which keeps the columns
            // aligned.
            boolean hasSampleName = sampleMetadata.isFieldPopulated("Sample");
            if (hasSampleName)
            {
                writer.print("\tSample");
                columnNumber++;
                row.createCell(columnNumber).setCellValue("Sample");
            }

            boolean hasPatientId = sampleMetadata.isFieldPopulated("Patient");
            if (hasPatientId)
            {
                writer.print("\tPatient");
                columnNumber++;
                row.createCell(columnNumber).setCellValue("Patient");
            }
            
            boolean hasSampleType = sampleMetadata.isFieldPopulated("Sample type");
            if (hasSampleType)
            {
                writer.print("\tSample type");
                columnNumber++;
                row.createCell(columnNumber).setCellValue("Sample type");
            }
            
            // The Flagged column exists only in the sheet, not in the text file, and only when
            // sample names are present.
            if (hasSampleName)
            {
                columnNumber++;
                row.createCell(columnNumber).setCellValue("Flagged");
            }
            
            for (Variant snv : snvs)
            {
                columnNumber++;
                // The same header string heads the column in both outputs.
                String columnHeader = getColumnHeader(snv);
                
                writer.print("\t" + columnHeader);
                
                row.createCell(columnNumber).setCellValue(columnHeader);
            }
            
            writer.println();
            
            // Remembered for the auto filter, which must span every header cell.
            int lastColumnNumber = columnNumber;

            Map<String,Integer> datasetIndexLookup = new HashMap<>();
            for (int datasetIndex = 0; datasetIndex < datasetIds.size(); datasetIndex++)
            {
                String datasetId = datasetIds.get(datasetIndex);
                datasetIndexLookup.put(datasetId, datasetIndex);
            }
            
            // Rows follow the sample grouping, not the index order used by the matrices, so each
            // row maps back to its matrix row through datasetIndexLookup.
            List<String> sortedDatasetIds = sortDatasetIds(sampleMetadata, datasetIds);
            for (String datasetId : sortedDatasetIds)
            {
                int datasetIndex = datasetIndexLookup.get(datasetId);
                
                rowNumber++;
                row = sheet.createRow(rowNumber);
                columnNumber = 0;
                
                writer.print(datasetId);
                row.createCell(columnNumber).setCellValue(datasetId);
                
                if (hasSampleName)
                {
                    columnNumber++;
                    String sample = sampleMetadata.getSample(datasetId);
                    // A missing sample name becomes an empty text field; an empty value leaves the
                    // sheet cell uncreated instead of holding an empty string.
                    if (sample == null) sample = "";
                    writer.print("\t" + sample);
                    if (!sample.isEmpty())
                    {
                        row.createCell(columnNumber).setCellValue(sample);
                    }
                }
                
                if (hasPatientId)
                {
                    columnNumber++;
                    String patientId = sampleMetadata.getValue(datasetId, "Patient");
                    writer.print("\t" + patientId);
                    if (!patientId.isEmpty())
                    {
                        row.createCell(columnNumber).setCellValue(patientId);
                    }
                }
                
                if (hasSampleType)
                {
                    columnNumber++;
                    String sampleType = sampleMetadata.getValue(datasetId, "Sample type");
                    writer.print("\t" + sampleType);
                    if (!sampleType.isEmpty())
                    {
                        row.createCell(columnNumber).setCellValue(sampleType);
                    }
                }
                
                if (hasSampleName)
                {
                    columnNumber++;
                    int flagCount = 0;
                    for (int snvIndex = 0; snvIndex < snvs.size(); snvIndex++)
                    {
                        if (flagged[datasetIndex][snvIndex])
                        {
                            flagCount++;
                        }
                    }
                    // Counts the flagged SNVs for this dataset; a count of zero leaves the cell
                    // blank.
                    if (flagCount > 0)
                    {
                        row.createCell(columnNumber).setCellValue(flagCount);
                    }
                }
                
                for (int snvIndex = 0; snvIndex < snvs.size(); snvIndex++)
                {
                    columnNumber++;
                    // The tab is written before the depth check, so a skipped SNV still occupies
                    // its field in the text file.
                    writer.print("\t");

                    int depth = depths[datasetIndex][snvIndex];
                    // Below minDepth the fraction is left blank in both outputs instead of being
                    // written as 0.
                    if (depth == 0 || depth < minDepth) continue;
                    
                    int    variantAlleleCount = variantAlleleCounts[datasetIndex][snvIndex];
                    double variantAlleleFraction = (double) variantAlleleCount / depth;
                    
                    // Rounds half up to four decimal places; for example, 37 of 300 reads gives
                    // 0.12333…, which becomes 0.1233.
                    BigDecimal bd = new BigDecimal(variantAlleleFraction).setScale(4, RoundingMode.HALF_UP);
                    writer.print(bd.doubleValue());
                    
                    Cell cell = row.createCell(columnNumber);
                    cell.setCellValue(bd.doubleValue());

                    if (flagged[datasetIndex][snvIndex])
                    {
                        cell.setCellStyle(flaggedCellStyle);
                    }
                }

                writer.println();
            }
            
            // Freezes the header row so it stays visible when scrolling.
            sheet.createFreezePane(0, 1, 0, 1);
            // Adds filter drop-downs across the header row, from column 0 to the last SNV column.
            sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, lastColumnNumber));
            
            FileOutputStream outputStream = new FileOutputStream(spreadsheet);
            try
            {
                workbook.write(outputStream);
            }
            finally
            {
                outputStream.close();
                
                // SXSSF keeps rows in temporary files, and dispose deletes them once the workbook
                // is written, or when writing fails.
                if (workbook instanceof HSSFWorkbook)
                {
                    workbook.close();
                }
                else if (workbook instanceof SXSSFWorkbook)
                {
                    ((SXSSFWorkbook) workbook).dispose();
                }
            }
        }
        catch (IOException e)
        {
            // An IOException from either output is rethrown unchecked as htsjdk's
            // RuntimeIOException; the text file may already be partly written.
            throw new RuntimeIOException(e);
        }
        finally
        {
            // The text writer is closed on every path, including failures.
            if (writer != null)
            {
                writer.close();
            }
        }
    }
    
    
    /**
     * Orders rows by sample name, then by dataset ID within each sample, with datasets belonging
     * to no sample at the end.
     */
    private List<String> sortDatasetIds(SampleMetadata sampleMetadata, List<String> datasetIds)
    {
        List<String> sortedDatasetIds = new ArrayList<>();
        
        Map<String,List<String>> sampleDatasetIdMapping = sampleMetadata.createSampleDatasetIdMapping(datasetIds);
        // With no sample grouping at all, plain alphabetical order is used.
        if (sampleDatasetIdMapping.isEmpty())
        {
            sortedDatasetIds.addAll(datasetIds);
            Collections.sort(sortedDatasetIds);
        }
        else
        {
            Set<String> datasetIdSet = new HashSet<>();
            datasetIdSet.addAll(datasetIds);
            
            List<String> samples = new ArrayList<>(sampleDatasetIdMapping.keySet());
            Collections.sort(samples);
            
            for (String sample : samples)
            {
                List<String> sampleDatasetIds = sampleDatasetIdMapping.get(sample);
                // Sorts the mapping's own list in place.
                Collections.sort(sampleDatasetIds);
                
                for (String datasetId : sampleDatasetIds)
                {
                    datasetIdSet.remove(datasetId);
                    sortedDatasetIds.add(datasetId);
                }
            }
            
            // Example: S1 with d3 and d1, S2 with d2, and ungrouped d0 give the order d1, d3, d2,
            // d0.
            List<String> noSampleDatasetIds = new ArrayList<>();
            noSampleDatasetIds.addAll(datasetIdSet);
            Collections.sort(noSampleDatasetIds);
            sortedDatasetIds.addAll(noSampleDatasetIds);
        }
        
        return sortedDatasetIds;
    }
    
    
    /**
     * Example: chromosome chr1, position 1000, A to G gives chr1_1000_A_G.
     */
    private String getColumnHeader(Variant variant)
    {
        return variant.getChromosome() + "_" + variant.getPosition() + 
                "_" + variant.getReferenceBases() + "_" + variant.getAlternateBases();
    }
    
    
    /**
     * Runs the task with fixed file names relative to the working directory and no task monitor,
     * writing an xlsx workbook because of the extension.
     */
    public static void main(String[] args) throws Throwable
    {
        CreateSnvAlleleFractionSpreadsheetTask task = new CreateSnvAlleleFractionSpreadsheetTask();
        
        task.setSampleSheet(new File("samples.txt"));
        task.setSnvVariants(new File("1000_genomes_targets_af_filtered.txt"));
        task.setReadCountsFile(new File("read_counts.txt"));
        task.setAlleleFractionFile(new File("snv_allele_fraction.txt"));
        task.setAlleleFractionSpreadsheet(new File("snv_allele_fraction.xlsx"));
        task.setTempDir(new File("temp"));
        
        task.execute(null);
    }
}
