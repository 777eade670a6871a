/*
 * Writes a sample sheet and per-amplicon mean coverage metrics for D1 and D2, runs
 * CreateCoverageSpreadsheetTask, and reads the workbooks back with Apache POI. readSheet returns
 * each row's cell text as displayed, and highlightedRange returns the first range of the first
 * conditional format on the first sheet. Setting amplicon details adds a gene spreadsheet to
 * check, and the last test expects exact error messages for malformed files.
 */
package org.cyrelin.ampliconseq.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the task as the workflow framework does, on datasets D1 and D2 and amplicons A1 to A3.
 */
class CreateCoverageSpreadsheetTaskTest
{
    /**
     * Four filler columns sit between ID and NAME, the amplicon, before MEAN_COVERAGE; renaming
     * NAME makes the header unexpected.
     */
    private static final String METRICS_HEADER = "ID\tC1\tC2\tC3\tC4\tNAME\tMEAN_COVERAGE\n";

    @TempDir
    Path dir;

    private CreateCoverageSpreadsheetTask task;

    @BeforeEach
    void writeInputs() throws IOException
    {
        write("samples.txt", "ID\tSample\nD1\tS1\nD2\tS2\n");
        // D2 has no A3 row, expected as 0; 150.4 and 99.5 are expected as 150 and 100, whole
        // numbers.
        write("metrics.txt", METRICS_HEADER
                + "D1\t\t\t\t\tA1\t150.4\n"
                + "D1\t\t\t\t\tA2\t99.5\n"
                + "D1\t\t\t\t\tA3\t20\n"
                + "D2\t\t\t\t\tA1\t120\n"
                + "D2\t\t\t\t\tA2\t300\n");

        task = new CreateCoverageSpreadsheetTask();
        task.setSampleSheet(file("samples.txt"));
        task.setAmpliconCoverageMetrics(file("metrics.txt"));
        task.setAmpliconCoverageSpreadsheet(file("amplicon_coverage.xlsx"));
        task.setGeneCoverageSpreadsheet(file("gene_coverage.xlsx"));
        task.setTempDir(dir.toFile());
    }

    @Test
    void writesAmpliconCoverageSpreadsheet() throws Throwable
    {
        task.execute(null);

        List<List<String>> rows = readSheet("amplicon_coverage.xlsx");
        assertEquals(List.of("Barcode", "Sample", "A1", "A2", "A3"), rows.get(0));
        assertEquals(List.of("D1", "S1", "150", "100", "20"), rows.get(1));
        assertEquals(List.of("D2", "S2", "120", "300", "0"), rows.get(2));
        // The highlighted range spans only the coverage cells: columns C to E of the two data
        // rows.
        assertEquals("C2:E3", highlightedRange("amplicon_coverage.xlsx"));
    }

    @Test
    void highlightsAmpliconAndGeneColumnsWithoutSampleNames() throws Throwable
    {
        // With every sample blank the Sample column is expected to go, shifting the highlighted
        // range one column left.
        write("samples.txt", "ID\tSample\nD1\t\nD2\t\n");
        write("amplicon_details.txt", "Id\tGene\nA1\tX\nA2\tX\nA3\tY\n");
        task.setAmpliconDetails(file("amplicon_details.txt"));
        // An .xls name checks that the older workbook format is written as well.
        task.setAmpliconCoverageSpreadsheet(file("amplicon_coverage.xls"));
        task.execute(null);

        assertEquals(List.of("Barcode", "A1", "A2", "A3"), readSheet("amplicon_coverage.xls").get(0));
        assertEquals("B2:D3", highlightedRange("amplicon_coverage.xls"));
        assertEquals("B2:C3", highlightedRange("gene_coverage.xlsx"));
    }

    @Test
    void writesGeneCoverageSpreadsheet() throws Throwable
    {
        write("amplicon_details.txt", "Id\tGene\nA1\tX\nA2\tX\nA3\tY\n");
        task.setAmpliconDetails(file("amplicon_details.txt"));
        task.execute(null);

        List<List<String>> rows = readSheet("gene_coverage.xlsx");
        // Gene headers carry the count of amplicons in the gene. The expected values fit the
        // percentage of a gene's amplicons with mean coverage of at least 100: for X, D1 has 150.4
        // but only 99.5, giving 50, and D2 has 120 and 300, giving 100, while Y's single amplicon
        // has 20 or no row, giving 0.
        assertEquals(List.of("Barcode", "Sample", "X (2)", "Y (1)"), rows.get(0));
        assertEquals(List.of("D1", "S1", "50", "0"), rows.get(1));
        assertEquals(List.of("D2", "S2", "100", "0"), rows.get(2));
        assertEquals("C2:D3", highlightedRange("gene_coverage.xlsx"));
    }

    @Test
    void rejectsMalformedInputs() throws IOException
    {
        write("amplicon_details.txt", "ID\tName\nA1\tX\n");
        task.setAmpliconDetails(file("amplicon_details.txt"));
        assertError("Could not find gene column in file amplicon_details.txt");

        write("amplicon_details.txt", "ID\tGENE\nA1\t\n");
        assertError("Empty value in gene column at line 2 in file amplicon_details.txt");

        write("metrics.txt", METRICS_HEADER + "D1\t\t\t\t\tA1\thigh\n");
        assertError("Mean coverage at line 2 of file metrics.txt could not be converted into a number");

        write("metrics.txt", METRICS_HEADER.replace("NAME", "AMPLICON"));
        assertError("Unexpected column headings in file metrics.txt");
    }

    private void assertError(String message)
    {
        // Any RuntimeException passes if its message matches exactly.
        assertEquals(message, assertThrows(RuntimeException.class, () -> task.execute(null)).getMessage());
    }

    private List<List<String>> readSheet(String name) throws IOException
    {
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // WorkbookFactory detects the format from the file, so both .xls and .xlsx open here.
        try (Workbook workbook = WorkbookFactory.create(file(name)))
        {
            for (Row row : workbook.getSheetAt(0))
            {
                List<String> values = new ArrayList<>();
                for (Cell cell : row)
                {
                    // DataFormatter applies each cell's number format, which is why coverage
                    // compares as text such as "150".
                    values.add(formatter.formatCellValue(cell));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private String highlightedRange(String name) throws IOException
    {
        try (Workbook workbook = WorkbookFactory.create(file(name)))
        {
            Sheet sheet = workbook.getSheetAt(0);
            return sheet.getSheetConditionalFormatting().getConditionalFormattingAt(0).getFormattingRanges()[0].formatAsString();
        }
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
