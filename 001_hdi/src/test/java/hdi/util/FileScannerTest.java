/*
 * Checks how a wildcard input path is split into a directory and a pattern, and which files the
 * scanner then returns for that pair, with and without recursion.
 */
package hdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileScannerTest {
  @TempDir
  Path dir;

  @Test
  void wildcardInputScansMatchingFiles() throws Exception {
    Files.writeString(dir.resolve("a.edi"), "x");
    Files.writeString(dir.resolve("B.EDI"), "x");
    Files.writeString(dir.resolve("c.txt"), "x");
    Files.writeString(dir.resolve(".hidden.edi"), "x");
    Files.createDirectories(dir.resolve("sub"));
    Files.writeString(dir.resolve("sub/d.edi"), "x");

    var dirAndPatterns = FilesUtils.inferPatternsFromInputFileOrDir(new File(dir.toFile(), "*.edi"));
    assertEquals(dir.toFile(), dirAndPatterns.dir());
    assertEquals("*.edi", dirAndPatterns.patterns());
    // A plain directory carries no pattern, so inference returns null.
    assertNull(FilesUtils.inferPatternsFromInputFileOrDir(dir.toFile()));

    // The match ignores case and skips both the dot-prefixed file and the .txt file. It reaches
    // sub/d.edi only in the recursive call.
    assertEquals(Set.of("a.edi", "B.EDI"), names(dirAndPatterns.dir(), dirAndPatterns.patterns(), false));
    assertEquals(Set.of("a.edi", "B.EDI", "d.edi"), names(dirAndPatterns.dir(), dirAndPatterns.patterns(), true));
    // A pattern that matches nothing yields an empty set, not null or an error.
    assertEquals(Set.of(), names(dirAndPatterns.dir(), "*.x12", true));
  }

  /**
   * Results are compared by file name alone, so the set does not record which directory each hit
   * came from.
   */
  private static Set<String> names(File dir, String patterns, boolean isRecursive) {
    return FileScanner.scanFiles(dir.getPath(), patterns, isRecursive).stream()
        .map(File::getName).collect(Collectors.toSet());
  }
}
