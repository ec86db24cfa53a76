package com.vmware.tvs.vrealize.adapter.core.extensions.configurationfile;

import com.vmware.vrops.logging.AdapterLoggerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationDocumentTest {

   @TempDir
   Path dir;

   private static DocumentStructure structure() {
      DocumentStructure structure = new DocumentStructure();
      structure.addIdentifier("Host", Column.Type.String, "host name");
      structure.addIdentifier("Port", Column.Type.Double);
      structure.addConfiguration("Enabled", Column.Type.Boolean);
      structure.addConfiguration("Weight", Column.Type.Double, "relative weight");
      return structure;
   }

   @Test
   void tableRoundTripsThroughItsFile() {
      String file = dir.resolve("table.txt").toString();
      ConfigurationDocument document = new ConfigurationDocument(new AdapterLoggerFactory(), structure());
      document.addEntry("alpha", "443", "X", "2.5");
      document.addEntry("beta", "80", "", "");
      document.addEntry("alpha", "443", "", "9");           // an add keeps the first values
      document.updateEntry("beta", "80", "X", "1");         // an update replaces them
      document.write(file);

      ConfigurationDocument read = new ConfigurationDocument(new AdapterLoggerFactory(), structure());
      read.read(file);

      assertEquals(Arrays.asList("alpha|443|", "beta|80|"), read.getSortedKeys());
      Row alpha = read.getEntry("alpha", "443");
      assertTrue(alpha.getBoolean("Enabled"));
      assertEquals(2.5, alpha.getDouble("weight"));
      assertEquals("1", read.getEntry("beta|80|").getString("Weight"));
      assertTrue(read.getEntry("beta", "80").getBoolean("Enabled"));
      assertNull(read.getEntry("gamma", "1"));
   }

   @Test
   void headerIsCommentedAndBadRowsAreSkipped() throws IOException {
      Path file = dir.resolve("table.txt");
      ConfigurationDocument document = new ConfigurationDocument(new AdapterLoggerFactory(), structure());
      document.addEntry("alpha", "443", "X", "2.5");
      document.write(file.toString());

      String written = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
      for (String line : written.split("\\R")) {
         assertTrue(line.startsWith("#") || line.trim().startsWith("alpha"), line);
      }
      assertTrue(written.contains("Column Host    :: String  :: Identifier (Do Not Edit)"));
      assertTrue(written.contains("#   * relative weight"));

      Files.write(file, Arrays.asList(
            "# comment line",
            " gamma | 1 | X | 3  # trailing comment",
            " delta | 2 | X",                 // wrong cell count
            "       | 3 | X | 4",             // empty key cell
            " eps   | 4 |   |  "),            // empty configuration cells are fine
            StandardCharsets.UTF_8);
      document.read(file.toString());

      assertEquals(Arrays.asList("eps|4|", "gamma|1|"), document.getSortedKeys());
      assertEquals(3.0, document.getEntry("gamma", "1").getDouble("Weight"));
      assertFalse(document.getEntry("eps", "4").getBoolean("Enabled"));
      assertEquals("", document.getEntry("eps", "4").getString("Weight"));
   }
}
