/*
 * JUnit 4 tests: one writes a three-entry zip into a temporary folder, extracts it with
 * ZipArchive, and checks the files, the progress reports and that a non-zip input throws; the
 * other checks CellSizeCalculator in both directions.
 */
package com.allalin.allalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Java side of the Allalin library: unzipping as TWXDownloadAPITask does it, and the browse grid's cell sizes. */
public class AllalinTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractAllUnzipsEveryEntryWithProgressAndRefusesABrokenZip() throws Exception {
        File zip = folder.newFile("article.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry holds its own name, so a file's bytes show which entry it came from.
            for (String name : new String[] {"publication.xml", "WebResources/img/page1.png", "WebResources/overlay.html"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        final List<Long> progress = new ArrayList<>();
        File destination = new File(folder.getRoot(), "i-article.preload");
        new ZipArchive(zip.getPath()).extractAll(destination.getPath(), true, "", progress::add);

        assertEquals("WebResources/img/page1.png",
                new String(Files.readAllBytes(new File(destination, "WebResources/img/page1.png").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(destination, "publication.xml").isFile());
        // Expects one report before the first entry and one after each of the three, as whole
        // percentages rounded down: 1/3 gives 33, 2/3 gives 66.
        assertEquals(Arrays.asList(0L, 33L, 66L, 100L), progress);

        File broken = folder.newFile("broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // Any exception passes; reaching fail means the broken input was accepted.
        try {
            new ZipArchive(broken.getPath()).extractAll(new File(folder.getRoot(), "out").getPath(), true, "", progress::add);
            fail("a broken zip must throw");
        } catch (Exception expected) {
        }
    }

    @Test
    public void cellSizesSpanColumnsAndRowsWithTheirSpacingsInBothDirections() {
        // 2 columns in 320 x 480, paddings top 10, right 5, bottom 20, left 15, spacings 10 across and 4 down
        CellSizeCalculator vertical = new CellSizeCalculator("vertical", 2, 320, 480, 0, 10, 5, 20, 15, 10, 4);
        // Width after paddings 15 and 5 is 300, minus one spacing of 10 is 290, over 2 columns
        // gives 145; the height is the 100 passed in.
        assertSize(145, 100, vertical.calculate(1, 1, 100));
        // Spanning 2 by 2 adds the spacings between cells: 2 x 145 + 10 = 300 and 2 x 100 + 4 =
        // 204.
        assertSize(300, 204, vertical.calculate(2, 2, 100));

        CellSizeCalculator horizontal = new CellSizeCalculator("horizontal", 2, 320, 480, 0, 10, 5, 20, 15, 10, 4);
        // Here the 2 counts rows: 480 minus paddings 10 and 20 is 450, minus spacing 4 is 446,
        // over 2 gives 223; 2 by 2 gives 2 x 100 + 10 = 210 and 2 x 223 + 4 = 450.
        assertSize(100, 223, horizontal.calculate(1, 1, 100));
        assertSize(210, 450, horizontal.calculate(2, 2, 100));
    }

    private static void assertSize(double width, double height, Size size) {
        // Sizes are doubles, so they are compared within 0.001.
        assertEquals(width, size.getWidth(), 0.001);
        assertEquals(height, size.getHeight(), 0.001);
    }
}
