/*
 * Tests that SampleMetadata, built from a tab-separated sheet, groups dataset IDs by sample,
 * leaves a blank sample unset and joins unique column values. It also checks that the sheet is
 * rejected when it lacks an ID column or repeats an ID. Each check writes the sheet to samples.txt
 * through read, then constructs SampleMetadata from that file.
 */
package org.cyrelin.ampliconseq.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleMetadataTest
{
    @TempDir
    Path dir;

    @Test
    void groupsReplicatesBySampleInSheetOrder() throws IOException
    {
        SampleMetadata metadata = read("ID\tSample\tPatient\nB2\tS1\tP1\nB3\t\tP2\nB1\tS1\tP1\nB4\tS2\tP2\n");
        Map<String, List<String>> mapping = metadata.createSampleDatasetIdMapping(metadata.getKeys());
        // B3 has an empty Sample, so it falls under no sample, and S1 keeps B2 before B1 as the
        // rows list them rather than sorting.
        assertEquals(Map.of("S1", List.of("B2", "B1"), "S2", List.of("B4")), mapping);
        assertEquals(null, metadata.getSample("B3"));
        // B1 and B2 both give P1 and B3 gives P2, so the repeated P1 appears only once in the
        // joined result.
        assertEquals("P1,P2", metadata.getConcatenatedUniqueValues(List.of("B1", "B2", "B3"), "Patient", ","));
    }

    @Test
    void rejectsSheetsWithoutIdsOrWithRepeatedIds()
    {
        Exception e = assertThrows(IllegalStateException.class, () -> read("Barcode\tSample\nB1\tS1\n"));
        assertTrue(e.getMessage().contains("samples.txt"));
        e = assertThrows(IllegalStateException.class, () -> read("ID\tSample\nB1\tS1\nB1\tS2\n"));
        assertTrue(e.getMessage().contains("B1") && e.getMessage().contains("samples.txt"));
    }

    private SampleMetadata read(String content) throws IOException
    {
        // Every call writes to the same path in the per-test temporary directory, overwriting any
        // earlier content.
        File file = dir.resolve("samples.txt").toFile();
        Files.writeString(file.toPath(), content);
        return new SampleMetadata(file);
    }
}
