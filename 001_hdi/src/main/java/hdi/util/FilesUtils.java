package hdi.util;

import java.io.File;
import java.nio.charset.Charset;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FilesUtils {
  public final static String APP_CONF_DIR_NAME = "ediconvert";

  /**
   * Extract name from filename, e.g., stripping everything from the last '.'.
   */
  public static String getNameWithoutExt(File file) {
    var fileName = file.getName();
    // Only the last dot is cut, so "a.tar.gz" gives "a.tar"; ".profile" becomes an empty string.
    int extPos = fileName.lastIndexOf('.');
    if (extPos >= 0) {
      fileName = fileName.substring(0, extPos);
    }
    return fileName;
  }

  /**
   * Insert the provided suffix before the file extension.
   * Returns the name only, without directories.
   */
  public static String getFileNameWithSuffix(File file, String suffixToAdd) {
    // For "data.csv" with suffix "_out" the result is "data_out.csv"; a name with no extension
    // gets no trailing dot.
    var ext = FilenameUtils.getExtension(file.getName());
    var baseName = FilenameUtils.getBaseName(file.getName());
    var newName = baseName + suffixToAdd;
    if (StringUtils.isNotBlank(ext)) {
      newName += "." + ext;
    }
    return newName;
  }

  /**
   * Replace extension with supplied extension. A blank extension removes the existing one.
   * @return New File.
   */
  public static File replaceExt(File file, String ext) {
    var newName = FilenameUtils.getBaseName(file.getName());
    // The parent stays null for a bare name, so the new File is relative like the input.
    var dir = file.getParentFile();
    if (StringUtils.isNotBlank(ext)) {
      newName = newName + "." + ext;
    }
    return new File(dir, newName);
  }

  /**
   * Don't pass directory paths.
   * @see #replaceExt(File, String)
   */
  public static String replaceExt(String fileName, String ext) {
    // Through File, a trailing separator is dropped and the last path segment is treated as the
    // file name.
    return replaceExt(new File(fileName), ext).getPath();
  }

  /**
   * Not implemented; does nothing.
   */
  public static void downloadFileToTemp(String urlStr, String fileName) {
  }

  @SneakyThrows
  public static String readFileToString(File file) {
    // Uses the platform default charset, so the result depends on the running system; IO errors
    // are rethrown unchecked.
    return FileUtils.readFileToString(file, Charset.defaultCharset());
  }

  public record DirAndPatterns(File dir, String patterns) {}

  /**
   * Extract pattern from provided filename. If there is no pattern,
   * returns null.
   */
  public static DirAndPatterns inferPatternsFromInputFileOrDir(File ediFileOrDir) {
    var fileName = ediFileOrDir.getName();
    // Only the last path element is checked; wildcards in directory parts are not detected.
    if (StringUtils.containsAny(fileName, "*", "?")) {
      var dir = ediFileOrDir.getParentFile();
      if (dir == null) {
        // Just a file name...
        dir = new File(".");
      }
      return new DirAndPatterns(dir, fileName);
    }
    return null;
  }
}
