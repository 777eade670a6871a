/*
 * Writes a sample sheet and per-position base counts, runs CreateSnvAlleleFractionSpreadsheetTask,
 * and checks the tab-separated allele fraction table and its spreadsheet. The SNVs come either
 * from a variant list or from a combined variant file, and the second test checks which ones are
 * picked and how their columns are named and ordered.
 */
package org.cyrelin.ampliconseq.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the task as the workflow framework does, on replicates D1 and D2 of sample S1 and a
 * dataset D3 without a sample.
 */
class CreateSnvAlleleFractionSpreadsheetTaskTest
{
    @TempDir
    Path dir;

    private CreateSnvAlleleFractionSpreadsheetTask task;

    @BeforeEach
    void writeInputs() throws IOException
    {
        // The sheet lists D3, D2, D1 while the expected rows run D1, D2, D3, so row order does not
        // follow the sheet; D3's sample is blank.
        write("samples.txt", "ID\tSample\nD3\t\nD2\tS1\nD1\tS1\n");
        // At chr1:100 C>T the replicates give 0.5 and 0.1, which differ by more than 0.25, and D3
        // has too few reads.
        write("read_counts.txt",
                "ID\tSample\tAmplicon\tChromosome\tPosition\tReference base\tDepth unfiltered\tDepth\tA count\tC count\tG count\tT count\n"
                + "D1\tS1\tA1\tchr1\t100\tC\t200\t200\t0\t100\t0\t100\n"
                + "D2\tS1\tA1\tchr1\t100\tC\t200\t200\t0\t180\t0\t20\n"
                + "D3\t\tA1\tchr1\t100\tC\t50\t50\t0\t25\t0\t25\n"
                + "D1\tS1\tA1\tchr1\t200\tG\t200\t200\t20\t0\t180\t0\n"
                + "D2\tS1\tA1\tchr1\t200\tG\t200\t200\t30\t0\t170\t0\n"
                + "D3\t\tA1\tchr1\t200\tG\t300\t300\t37\t0\t263\t0\n");

        task = new CreateSnvAlleleFractionSpreadsheetTask();
        task.setSampleSheet(file("samples.txt"));
        task.setReadCountsFile(file("read_counts.txt"));
        task.setAlleleFractionFile(file("snv_allele_fraction.txt"));
        task.setAlleleFractionSpreadsheet(file("snv_allele_fraction.xlsx"));
        task.setTempDir(dir.toFile());
    }

    @Test
    void writesAlleleFractionsAndFlagsDisagreeingReplicates() throws Throwable
    {
        write("snvs.txt", "Chromosome\tPosition\tRef\tAlt\tGene\nchr1\t100\tC\tT\tX\nchr1\t200\tG\tA\tY\n");
        task.setSnvVariants(file("snvs.txt"));
        task.execute(null);

        // Each fraction is the alternate count over depth, such as 100/200 = 0.5 for D1 at 100 and
        // 37/300 written as 0.1233 for D3 at 200; D3 at 100 is blank, its depth being 50.
        assertEquals(List.of("Barcode\tSample\tchr1_100_C_T\tchr1_200_G_A",
                "D1\tS1\t0.5\t0.1",
                "D2\tS1\t0.1\t0.15",
                "D3\t\t\t0.1233"), Files.readAllLines(dir.resolve("snv_allele_fraction.txt")));

        try (Workbook workbook = WorkbookFactory.create(file("snv_allele_fraction.xlsx")))
        {
            Sheet sheet = workbook.getSheetAt(0);
            // A Flagged column is expected at index 2, pushing the two fraction columns to 3 and
            // 4.
            assertEquals("Flagged", sheet.getRow(0).getCell(2).getStringCellValue());
            for (int rowNumber = 1; rowNumber <= 2; rowNumber++)
            {
                Row row = sheet.getRow(rowNumber);
                assertEquals(1, row.getCell(2).getNumericCellValue());
                // Only the chr1_100 cell is pink: its replicates differ by 0.4, while at 200 they
                // differ by 0.05.
                assertEquals(IndexedColors.PINK.index, row.getCell(3).getCellStyle().getFillForegroundColor());
                assertEquals(IndexedColors.AUTOMATIC.index, row.getCell(4).getCellStyle().getFillForegroundColor());
            }
            // D3 has no sample, so there is no flag cell and no cell for its blank fraction.
            assertNull(sheet.getRow(3).getCell(2));
            assertNull(sheet.getRow(3).getCell(3));
        }
    }

    @Test
    void takesHighAndMediumConfidenceSnvsFromCombinedFile() throws Throwable
    {
        // Only high and medium rows are expected, matched without regard to case, and the C/G
        // alternate splits into two SNVs.
        write("combined.txt", "Sample\tChromosome\tPosition\tRef\tAlt\tConfidence\n"
                + "S1\tchr1\t200\tG\tA\thigh\n"
                + "S1\tchr1\t100\tC\tT\tlow\n"
                + "S2\tchr1\t200\tG\tA\tMedium\n"
                + "S2\tchr1\t150\tA\tC/G\tmedium\n");
        task.setCombinedSnvFile(file("combined.txt"));
        task.execute(null);

        // chr1:200 G>A appears once though two samples give it, and columns sort by position then
        // alternate.
        assertEquals("Barcode\tSample\tchr1_150_A_C\tchr1_150_A_G\tchr1_200_G_A",
                Files.readAllLines(dir.resolve("snv_allele_fraction.txt")).get(0));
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
