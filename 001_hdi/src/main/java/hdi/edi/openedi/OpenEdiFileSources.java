/*
 * Points to the Open EDI JSON schemas on disk: every *.json file under ./schemas, relative to the
 * working directory, with a display alias.
 */
package hdi.edi.openedi;

import hdi.edi.fileinfo.FileSource;
import hdi.edi.fileinfo.FileSourceType;

import java.io.File;

public class OpenEdiFileSources {
    public static final File OPEN_EDI_DIR = new File("./schemas");
    public static final FileSource OPEN_EDI_SCHEMAS = new FileSource(FileSourceType.FILE_SYSTEM_DIR, OPEN_EDI_DIR.getPath())
            .includePatterns("*.json").alias("Open EDI Schemas");
}
