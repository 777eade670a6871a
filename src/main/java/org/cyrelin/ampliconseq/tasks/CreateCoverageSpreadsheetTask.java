/*
 * Builds spreadsheet reports of amplicon sequencing coverage from tab-separated input files.
 * execute first reads the per-dataset coverage metrics into a map from dataset ID to amplicon name
 * to mean coverage. It then writes one row per dataset and one column per amplicon. When an
 * amplicon details file is set, it also maps amplicons to genes and writes a second workbook
 * giving, for each gene, the percentage of its amplicons that reach the coverage threshold. Both
 * writers choose the binary .xls format or streaming .xlsx from the output file name, freeze and
 * filter the header row, and highlight low values with conditional formatting.
 */
package org.cyrelin.ampliconseq.tasks;

import htsjdk.samtools.util.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.util.Precision;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.cyrelin.ampliconseq.util.SampleMetadata;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

/**
 * Workflow task whose setters supply the input and output files; the amplicon coverage workbook is
 * always written, the gene workbook only when amplicon details are given.
 */
public class CreateCoverageSpreadsheetTask extends AbstractJavaTask  {

	/**
	 * Fixed zero-based positions and exact header names in the coverage metrics file; the header
	 * line must carry these three names at these positions.
	 */
	private static final int DATASET_ID_COLUMN = 0;
	private static final String DATASET_ID_COLUMN_HEADER = "ID";
	
	private static final int AMPLICON_ID_COLUMN = 5;
	private static final String  AMPLICON_ID_COLUMN_HEADER = "NAME";
	
	private static final int MEAN_COVERAGE_COLUMN = 6;
	private static final String MEAN_COVERAGE_COLUMN_HEADER = "MEAN_COVERAGE";

	private File sampleSheet;
	private File ampliconDetailsFile;
	private File ampliconCoverageMetricsFile;
	private File ampliconCoverageSpreadsheet;
	private File geneCoverageSpreadsheet;
	/**
	 * Mean coverage at or above this counts as sufficient in the gene workbook, and rounded
	 * amplicon coverage below it is highlighted in the amplicon workbook.
	 */
	private int coverageThreshold = 100;
	
	/**
	 * Directory handed to POI for the temporary files that the streaming .xlsx workbook writes
	 * rows to.
	 */
	private File tempDir;

	
	public File getSampleSheet()
	{
		return sampleSheet;
	}
	
	public void setSampleSheet(File sampleSheet)
	{
		this.sampleSheet = sampleSheet;
	}
	
	public File getAmpliconDetails()
	{
		return ampliconDetailsFile;
	}
	
	public void setAmpliconDetails(File ampliconDetailsFile)
	{
		this.ampliconDetailsFile = ampliconDetailsFile;
	}

	public File getAmpliconCoverageMetrics()
	{
		return ampliconCoverageMetricsFile;
	}
	
	public void setAmpliconCoverageMetrics(File ampliconCoverageMetricsFile)
	{
		this.ampliconCoverageMetricsFile = ampliconCoverageMetricsFile;
	}
	
	public File getAmpliconCoverageSpreadsheet()
	{
		return ampliconCoverageSpreadsheet;
	}
	
	public void setAmpliconCoverageSpreadsheet(File ampliconCoverageSpreadsheet)
	{
		this.ampliconCoverageSpreadsheet = ampliconCoverageSpreadsheet;
	}
	
	public int getCoverageThreshold()
	{
		return coverageThreshold;
	}
	
	public void setCoverageThreshold(int coverageThreshold)
	{
		this.coverageThreshold = coverageThreshold;
	}
	
	public File getGeneCoverageSpreadsheet()
	{
		return geneCoverageSpreadsheet;
	}
	
	public void setGeneCoverageSpreadsheet(File geneCoverageSpreadsheet)
	{
		this.geneCoverageSpreadsheet = geneCoverageSpreadsheet;
	}
	
	public File getTempDir()
	{
		return tempDir;
	}

	public void setTempDir(File tempDir)
	{
		this.tempDir = tempDir;
	}
	
	@Override
	public void execute(TaskMonitor taskMonitor) throws Throwable
	{
		// Sample metadata is used only to fill the optional Sample column of both workbooks.
		SampleMetadata sampleMetadata = new SampleMetadata(sampleSheet);
		Map<String, Map<String, Float>> coverageLookup = readAmpliconCoverageFile(ampliconCoverageMetricsFile);
		writeCoverageSpreadsheet(ampliconCoverageSpreadsheet, sampleMetadata, coverageLookup);
		// Without a details file no gene lookup exists, so the gene workbook is skipped and
		// geneCoverageSpreadsheet is not used.
		if (ampliconDetailsFile != null)
		{
			Map<String, String> geneLookup = readAmpliconDetails(ampliconDetailsFile);
			writeGeneCoverageSpreadsheet(geneCoverageSpreadsheet, sampleMetadata, geneLookup, coverageLookup, coverageThreshold, tempDir);
		}
	}

	/**
	 * Runs the task against fixed file names in the working directory with a null monitor, leaving
	 * tempDir unset.
	 */
	public static void main(String[] args) throws Throwable
	{
		CreateCoverageSpreadsheetTask task = new CreateCoverageSpreadsheetTask();
		task.setSampleSheet(new File("samples.txt"));
		task.setAmpliconDetails(new File("amplicon_details.txt"));
		task.setAmpliconCoverageMetrics(new File("amplicon_coverage_metrics.txt"));
		task.setAmpliconCoverageSpreadsheet(new File("amplicon_coverage.xlsx"));
		task.setGeneCoverageSpreadsheet(new File("gene_coverage.xlsx"));
		task.setCoverageThreshold(100);
		task.execute(null);
	}
	
	public Map<String, String> readAmpliconDetails(File file) throws IOException
	{
		// Maps amplicon ID to gene; the writer later looks these IDs up using the NAME values from
		// the coverage metrics file.
		Map<String, String> geneLookup = new HashMap<String, String>();

		BufferedReader reader = new BufferedReader(new FileReader(file));
		try
		{
			// These defaults only govern the column-count check on the header line; the header
			// then sets the real positions.
			int idColumn = 0, geneColumn = 1, minimumNumberOfColumns = 2;
			String line = null;
			int count = 0;
			while ((line = reader.readLine()) != null)
			{
				count++;
				// The -1 limit keeps trailing empty fields, so an empty last ID or gene reaches
				// the empty-value checks instead of shortening the array.
				String[] fields = line.split("\t", -1);
				if (fields.length < minimumNumberOfColumns)
				{
					String message = "Line " + count + " of file " + file.getName() + " has fewer fields or columns than expected";
					logger.error(message);
					throw new RuntimeException(message);
				}
				
				// header line: locate the ID and gene columns (case-insensitive)
				if (count == 1)
				{
					for (int i = 0; i < fields.length; i++)
					{
						// Uppercasing makes the header match case-insensitive, so "Gene" or "gene"
						// both find the GENE column.
						fields[i] = fields[i].toUpperCase();
					}
					
					idColumn = ArrayUtils.indexOf(fields,  DATASET_ID_COLUMN_HEADER);
					if (idColumn == -1)
					{
						String message = "Could not find ID column in file " + file.getName();
						logger.error(message);
						throw new RuntimeException(message);
					}
					geneColumn = ArrayUtils.indexOf(fields,  "GENE");
					if (geneColumn == -1)
					{
						String message = "Could not find gene column in file " + file.getName();
						logger.error(message);
						throw new RuntimeException(message);
					}
					// Later lines must reach the further of the two columns, e.g. with ID in
					// column 0 and gene in column 3 every line needs at least 4 fields.
					minimumNumberOfColumns = Math.max(idColumn, geneColumn) + 1;
				}
				else
				{
					String id = fields[idColumn];
					if (id.isEmpty())
					{
						String message = "Empty value in ID column at line " + count + " in file " + file.getName();
						logger.error(message);
						throw new RuntimeException(message);						
					}
					String gene = fields[geneColumn];
					if (gene.isEmpty())
					{
						String message = "Empty value in gene column at line " + count + " in file " + file.getName();
						logger.error(message);
						throw new RuntimeException(message);						
					}
					// A repeated ID is rejected rather than silently overwriting the earlier gene.
					if (geneLookup.containsKey(id))
					{
						String message = "More than one line with sample amplicon ID (" + id + ") in file " + file.getName();
						logger.error(message);
						throw new RuntimeException(message);
					}
					geneLookup.put(id, gene);
				}
			}
		}
		finally
		{
			reader.close();
		}
		return geneLookup;
	}
	
	public Map<String, Map<String, Float>> readAmpliconCoverageFile(File coverageFile) throws IOException
	{
		Map<String, Map<String, Float>> coverageLookup = new HashMap<String, Map<String, Float>>();
		
		// One more field than the highest index read, so 7 with the indexes 0, 5 and 6.
		int minimumNumberOfColumns = Math.max(DATASET_ID_COLUMN, AMPLICON_ID_COLUMN);
		minimumNumberOfColumns = Math.max(minimumNumberOfColumns, MEAN_COVERAGE_COLUMN);
		minimumNumberOfColumns++;
		
		BufferedReader reader = new BufferedReader(new FileReader(coverageFile));
		try
		{
			String line = null;
			int count = 0;
			while ((line = reader.readLine()) != null)
			{
				count++;
				// Unlike readAmpliconDetails, this split has no limit, so trailing empty fields
				// are dropped before the column count is checked.
				String[] fields = line.split("\t");
				if (fields.length < minimumNumberOfColumns)
				{
					String message = "Line " + count + " of file " + coverageFile.getName() + " has fewer fields or columns than expected";
					logger.error(message);
					throw new RuntimeException(message);
				}
				
				if (count == 1)
				{
					// The header check is exact and case-sensitive; other columns are ignored.
					if ( ! (fields[DATASET_ID_COLUMN].equals(DATASET_ID_COLUMN_HEADER)
								&& fields[AMPLICON_ID_COLUMN].equals(AMPLICON_ID_COLUMN_HEADER)
								&& fields[MEAN_COVERAGE_COLUMN].equals(MEAN_COVERAGE_COLUMN_HEADER)
							)
						)
					{
						String message = "Unexpected column headings in file " + coverageFile.getName();
						logger.error(message);
						throw new RuntimeException(message);
					}
				}
				else
				{
					String dataset = fields[DATASET_ID_COLUMN];
					Map<String, Float> datasetCoverageLookup = coverageLookup.get(dataset);
					// The inner map is created on the first line seen for each dataset.
					if (datasetCoverageLookup == null)
					{
						datasetCoverageLookup = new HashMap<String, Float>();
						coverageLookup.put(dataset, datasetCoverageLookup);
					}
					String amplicon = fields[AMPLICON_ID_COLUMN];
					try
					{
						float coverage = Float.parseFloat(fields[MEAN_COVERAGE_COLUMN]);
						// A repeated dataset and amplicon pair keeps the value from the later
						// line.
						datasetCoverageLookup.put(amplicon, coverage);
					}
					catch (NumberFormatException e)
					{
						String message = "Mean coverage at line " + count + " of file " + coverageFile.getName() + " could not be converted into a number";
						logger.error(message);
						throw new RuntimeException(message, e);
					}
				}
			}
		}
		finally
		{
			reader.close();
		}
		
		return coverageLookup;
	}

	/**
	 * The sorted dataset IDs set the row order of both workbooks.
	 */
	private List<String> getDatasetIds(Map<String, Map<String, Float>> coverageLookup)
	{
		List<String> ids = new ArrayList<String>();
		ids.addAll(coverageLookup.keySet());
		Collections.sort(ids);
		return ids;
	}
	
	/**
	 * Takes the union of amplicon names over all datasets and sorts it, so every dataset row has
	 * the same columns even when a dataset lacks some amplicons.
	 */
	private List<String> getAmplicons(Map<String, Map<String, Float>> coverageLookup)
	{
		Set<String> ampliconSet = new HashSet<String>();
		for (Map<String, Float> datasetCoverageLookup : coverageLookup.values())
		{
			ampliconSet.addAll(datasetCoverageLookup.keySet());
		}
		List<String> ampliconList = new ArrayList<String>();
		ampliconList.addAll(ampliconSet);
		Collections.sort(ampliconList);
		return ampliconList;
	}

	/**
	 * Writes a Barcode column, an optional Sample column and one column per amplicon, with a row
	 * per dataset holding rounded mean coverage.
	 */
	public void writeCoverageSpreadsheet(File file, SampleMetadata sampleMetadata, 
											Map<String, Map<String, Float>> coverageLookup)
	{
		List<String> datasets = getDatasetIds(coverageLookup);	
		List<String> amplicons = getAmplicons(coverageLookup);

		try
		{
			// Set before the workbook is created because the SXSSF workbook keeps its rows in
			// temporary files; the strategy is a static POI setting, so it also applies to later
			// POI use in the process.
			TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(tempDir));

			Workbook workbook = null;
			// Only a name ending in .xls (any case) gets the binary HSSF format; any other name
			// gets a streaming XSSF workbook.
			if (file.getName().toLowerCase().endsWith(".xls"))
				workbook= new HSSFWorkbook();
			else
				workbook = new SXSSFWorkbook();
			Sheet sheet = workbook.createSheet("Coverage");
			int rowNumber = 0, columnNumber;
			Row row = sheet.createRow(rowNumber);
			columnNumber = 0;
			row.createCell(columnNumber).setCellValue("Barcode");
			// When this is true every amplicon column shifts one to the right.
			boolean hasSampleName = sampleMetadata.isFieldPopulated("Sample");
			if (hasSampleName)
			{
				columnNumber++;
				row.createCell(columnNumber).setCellValue("Sample");
			}
			for (String amplicon : amplicons)
			{
				columnNumber++;
				row.createCell(columnNumber).setCellValue(amplicon);
			}
			// Kept for the auto-filter range and for placing the highlighted range.
			int lastColumnNumber = columnNumber;
			
			for (String dataset : datasets)
			{
				Map<String, Float> datasetCoverageLookup = coverageLookup.get(dataset);
				rowNumber++;
				row = sheet.createRow(rowNumber);
				columnNumber = 0;
				row.createCell(columnNumber).setCellValue(dataset);
				if (hasSampleName)
				{
					columnNumber++;
					String sample = sampleMetadata.getValue(dataset, "Sample");
					// An empty sample value leaves the cell blank.
					if ( ! sample.isEmpty())
						row.createCell(columnNumber).setCellValue(sample);
				}
				for (String amplicon : amplicons)
				{
					// An amplicon absent for this dataset is written as 0; otherwise coverage is
					// rounded to the nearest integer, e.g. 99.5 becomes 100 and 99.4 becomes 99.
					int coverage = 0;
					if (datasetCoverageLookup != null)
					{
						Float f = datasetCoverageLookup.get(amplicon);
						if (f != null)
							coverage = Math.round(f);
					}
					columnNumber++;
					row.createCell(columnNumber).setCellValue(coverage);
				}
			}

			// Freezes row 0 so the header stays visible when scrolling.
			sheet.createFreezePane(0, 1, 0, 1);
			sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, lastColumnNumber));

		    // highlight coverage values below the threshold
		    SheetConditionalFormatting conditionalFormatting = sheet.getSheetConditionalFormatting();

		    // Highlights values strictly below the threshold; with the default 100, a cell showing
		    // 99 turns pink with white text, while 100 does not.
		    ConditionalFormattingRule formattingRule = conditionalFormatting.createConditionalFormattingRule(ComparisonOperator.LT, Integer.toString(coverageThreshold));

		    PatternFormatting fillPattern = formattingRule.createPatternFormatting();
		    fillPattern.setFillBackgroundColor(IndexedColors.PINK.index);
		    fillPattern.setFillPattern(PatternFormatting.SOLID_FOREGROUND);
		    
		    FontFormatting font = formattingRule.createFontFormatting();
		    font.setFontColorIndex(IndexedColors.WHITE.index);
		    
		    // The data rows run from 1 to the number of datasets, because row 0 is the header, and
		    // the amplicon columns are the last ones, after Barcode and Sample if present.
		    CellRangeAddress cellRangeAddress = new CellRangeAddress(1, datasets.size(), lastColumnNumber - amplicons.size() + 1, lastColumnNumber);
		    // For example, with the Sample column and three amplicons, lastColumnNumber is 4 and
		    // the rule covers columns 2 to 4.
		    conditionalFormatting.addConditionalFormatting(new CellRangeAddress[] { cellRangeAddress }, formattingRule);
			
			FileOutputStream outputStream = new FileOutputStream(file);
			try
			{
				workbook.write(outputStream);
			}
			finally
			{
				// The stream is closed first, then the workbook is released; dispose removes
				// SXSSF's temporary files, while HSSF only needs close.
				outputStream.close();
				if (workbook instanceof HSSFWorkbook)
					workbook.close();
				else if (workbook instanceof SXSSFWorkbook)
					((SXSSFWorkbook)workbook).dispose();
			}
		}
		catch (IOException e)
		{
			// IO failures are rethrown unchecked as htsjdk's RuntimeIOException, so the method
			// declares no checked exception.
			throw new RuntimeIOException(e);
		}
	}

	/**
	 * Writes, per dataset, the percentage of each gene's amplicons whose mean coverage reaches
	 * coverageThreshold, using the same layout and format choice as the amplicon workbook.
	 */
	public void writeGeneCoverageSpreadsheet(File file, SampleMetadata sampleMetadata, 
												Map<String, String> geneLookup,
												Map<String, Map<String, Float>> coverageLookup,
												int coverageThreshold, File tempDir)
	{
		List<String> datasets = getDatasetIds(coverageLookup);	
		List<String> amplicons = getAmplicons(coverageLookup);

		// Counts amplicons per gene, including only amplicons found in the coverage file that have
		// a gene; the TreeMap keeps genes sorted, so header and data columns follow the same
		// order.
		Map<String, Integer> numberOfAmplicons = new TreeMap<String, Integer>();
		for (String amplicon : amplicons)
		{	
			String gene = geneLookup.get(amplicon);
			if (gene == null)
				continue;
			numberOfAmplicons.put(gene,  numberOfAmplicons.getOrDefault(gene, 0) + 1);
		}
		
		for (String dataset : datasets)
		{
			Map<String, Integer> numberOfAmpliconsWithSufficientCoverage = new HashMap<String, Integer>();
			
			Map<String, Float> datasetCoverageLookup = coverageLookup.get(dataset);
			for (String amplicon : datasetCoverageLookup.keySet())
			{
				String gene = geneLookup.get(amplicon);
				if (gene == null)
					continue;
				float coverage = datasetCoverageLookup.get(amplicon);
				if (coverage >= coverageThreshold)
					numberOfAmpliconsWithSufficientCoverage.put(gene, numberOfAmpliconsWithSufficientCoverage.getOrDefault(gene, 0) + 1);
			}
		}
		try
		{
			// As in the amplicon writer, this must come before the streaming workbook is created.
			TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(tempDir));

			Workbook workbook = null;
			if (file.getName().toLowerCase().endsWith(".xls"))
				workbook= new HSSFWorkbook();
			else
				workbook = new SXSSFWorkbook();
			Sheet sheet = workbook.createSheet("Coverage");
			int rowNumber = 0, columnNumber;
			Row row = sheet.createRow(rowNumber);
			columnNumber = 0;
			row.createCell(columnNumber).setCellValue("Barcode");
			boolean hasSampleName = sampleMetadata.isFieldPopulated("Sample");
			if (hasSampleName)
			{
				columnNumber++;
				row.createCell(columnNumber).setCellValue("Sample");
			}
			for (String gene : numberOfAmplicons.keySet())
			{
				columnNumber++;
				// The header shows each gene's amplicon count, e.g. "G1 (4)".
				String geneLabel = gene + " (" + numberOfAmplicons.get(gene) + ")";
				row.createCell(columnNumber).setCellValue(geneLabel);
			}
			int lastColumnNumber = columnNumber;
			
			for (String dataset : datasets)
			{
				rowNumber++;
				row = sheet.createRow(rowNumber);
				columnNumber = 0;
				row.createCell(columnNumber).setCellValue(dataset);
				if (hasSampleName)
				{
					columnNumber++;
					String sample = sampleMetadata.getValue(dataset, "Sample");
					if ( ! sample.isEmpty())
						row.createCell(columnNumber).setCellValue(sample);
				}
				
				// Recounted for each dataset: an amplicon with a gene counts as sufficient when
				// its unrounded mean coverage is at least the threshold, so 99.6 does not count
				// against 100 even though the amplicon workbook shows 100.
				Map<String, Integer> numberOfAmpliconsWithSufficientCoverage = new HashMap<String, Integer>();
				
				Map<String, Float> datasetCoverageLookup = coverageLookup.get(dataset);
				for (String amplicon : datasetCoverageLookup.keySet())
				{
					String gene = geneLookup.get(amplicon);
					if (gene == null)
						continue;
					float coverage = datasetCoverageLookup.get(amplicon);
					if (coverage >= coverageThreshold)
						numberOfAmpliconsWithSufficientCoverage.put(gene, numberOfAmpliconsWithSufficientCoverage.getOrDefault(gene, 0) + 1);
				}
				// percentage of each gene's amplicons reaching the coverage threshold
				for (String gene : numberOfAmplicons.keySet())
				{
					// For example, 3 of 4 amplicons gives 75.0, and 2 of 3 gives 66.666…, which
					// Precision.round turns into 66.7; a gene with no sufficient amplicons gets
					// 0.0, and the divisor is at least 1 because a gene only enters the map with a
					// count.
					double percentage = (100.0 * numberOfAmpliconsWithSufficientCoverage.getOrDefault(gene, 0)) / numberOfAmplicons.get(gene);
					percentage = Precision.round(percentage, 1);
					columnNumber++;
					row.createCell(columnNumber).setCellValue(percentage);
				}
			}

			sheet.createFreezePane(0, 1, 0, 1);
			sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, lastColumnNumber));

		    SheetConditionalFormatting conditionalFormatting = sheet.getSheetConditionalFormatting();

		    // Gene percentages below 80 are highlighted, regardless of coverageThreshold.
		    ConditionalFormattingRule formattingRule = conditionalFormatting.createConditionalFormattingRule(ComparisonOperator.LT, "80.0");

		    PatternFormatting fillPattern = formattingRule.createPatternFormatting();
		    fillPattern.setFillBackgroundColor(IndexedColors.PINK.index);
		    fillPattern.setFillPattern(PatternFormatting.SOLID_FOREGROUND);
		    
		    FontFormatting font = formattingRule.createFontFormatting();
		    font.setFontColorIndex(IndexedColors.WHITE.index);
		    
		    // The range covers only the gene columns, which come after Barcode and the optional
		    // Sample column.
		    CellRangeAddress cellRangeAddress = new CellRangeAddress(1, datasets.size(), lastColumnNumber - numberOfAmplicons.size() + 1, lastColumnNumber);
		    conditionalFormatting.addConditionalFormatting(new CellRangeAddress[] { cellRangeAddress }, formattingRule);
			
			FileOutputStream outputStream = new FileOutputStream(file);
			try
			{
				workbook.write(outputStream);
			}
			finally
			{
				// The same release order as the amplicon writer: close the stream, then close or
				// dispose of the workbook.
				outputStream.close();
				if (workbook instanceof HSSFWorkbook)
					workbook.close();
				else if (workbook instanceof SXSSFWorkbook)
					((SXSSFWorkbook)workbook).dispose();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
	}
}
