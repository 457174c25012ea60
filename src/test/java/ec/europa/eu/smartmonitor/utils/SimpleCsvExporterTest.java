/*
 * Checks that an exported row keeps a separator for every column, even when leading cells are
 * empty. Empty cells are written as nothing, quoted fields are wrapped in the quote string, and
 * rows end in CRLF.
 */
package ec.europa.eu.smartmonitor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The CSV rule the exports rest on: every cell keeps its column, empty ones included. */
public class SimpleCsvExporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void emptyLeadingCellsKeepTheirSeparators() throws Exception {
        SimpleCsvExporter csv = new SimpleCsvExporter(";", "\"");
        csv.addField("a", true);
        csv.addField("b", false);
        csv.addField("c", true);
        csv.appendRow();
        // Set on the first appended row, the value goes under column "c" and comes out as "xy", so
        // the second row is ;;"xy".
        csv.setFieldValue("C", "x\"y");
        csv.appendRow();
        csv.setFieldValue("a", "s");
        csv.setFieldValue("b", "1");
        File f = new File(tmp.getRoot(), "out.csv");
        csv.save(f.getPath(), true);
        assertEquals("a;b;c\r\n;;\"xy\"\r\n\"s\";1;\r\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
}
