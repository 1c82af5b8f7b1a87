/*
 * Lists files under a base directory whose names match any of the given wildcard patterns,
 * ignoring case, and can descend into subdirectories. Files whose names start with a dot are then
 * dropped from the result.
 */
package hdi.util;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FileScanner {

  /**
   * @param includePatterns - File patterns, split by WordStringUtils.listStringToList. Optional: if blank,
   *     will match all files.
   */
  public static Collection<File> scanFiles(String baseDirStr,
                                           String includePatterns, boolean isRecursive) {
    List<String> patterns;
    // A blank pattern string falls back to the single pattern "*", which matches every file name.
    if (StringUtils.isNotBlank(includePatterns)) {
      patterns = WordStringUtils.listStringToList(includePatterns);
    } else {
      patterns = List.of("*");
    }
    log.debug("Scanning {} for files matching {}, recursive: {}", baseDirStr, patterns, isRecursive);
    var wfb = new WildcardFileFilter.Builder();
    var filter = wfb.setIoCase(IOCase.INSENSITIVE)
            .setWildcards(patterns)
            .get();
    var baseDir = new File(baseDirStr);
    // FALSE keeps the search to the base directory itself, while TRUE lets listFiles descend into
    // every subdirectory.
    var dirFilter = FalseFileFilter.FALSE;
    if (isRecursive) {
      dirFilter = TrueFileFilter.TRUE;
    }
    // The dot check that follows tests file names only, so files inside a dot-named subdirectory
    // are still returned when recursing.
    var fileCandidates = FileUtils.listFiles(baseDir, filter, dirFilter);
    // Filter out files that start with "."
    fileCandidates = fileCandidates.stream()
            .filter(f -> !StringUtils.startsWith(f.getName(), "."))
            .collect(Collectors.toList());
    log.debug("Found {} files in {}", fileCandidates.size(), baseDir.getAbsolutePath());
    return fileCandidates;
  }
}
