/*
 * Fixed directory sources for the reference codesets, each built fluently as a file-system
 * directory, the file name patterns to include and an alias that names it. Paths come either from
 * TestFilesLocations constants or from folders under ./data_files/codesets, which is relative and
 * so resolves against the working directory of the running process.
 */
package hdi.edi.codecollector;

import hdi.TestFilesLocations;
import hdi.edi.fileinfo.FileSource;
import hdi.edi.fileinfo.FileSourceType;

import java.io.File;

// REMOVE - it's only tests, just placed conveniently here - should all be directly in tests
public class CodeFileSources implements TestFilesLocations {
	public static final FileSource DX_DIR =
			new FileSource(FileSourceType.FILE_SYSTEM_DIR, TestFilesLocations.DIAG_DIR.getPath())
					.includePatterns("icd10cm_*.txt").alias("DX Codeset directory file source");

	public static final FileSource CPT_DIR =
			new FileSource(FileSourceType.FILE_SYSTEM_DIR, new File("./data_files/codesets", "proc/cpt").getPath())
					.includePatterns("OPTUM_CPT_BASE_COVERAGE*").alias("CPT codeset directory ile source");

	/**
	 * Only this source sets isRecursive(true), and it lists two comma-separated patterns, so
	 * matching files in folders below proc, such as proc/cpt, fall under it too.
	 */
	public static final FileSource PROC_DIR =
			new FileSource(FileSourceType.FILE_SYSTEM_DIR, new File("./data_files/codesets", "proc").getPath())
					.includePatterns("*.TAB,*.txt").isRecursive(true).alias("Procedure dir");

	public static final FileSource NDC_PRODUCT =
			new FileSource(FileSourceType.FILE_SYSTEM_DIR, TestFilesLocations.NDC_DIR.getPath())
					.includePatterns("product.txt").alias("NDC product.txt");

	public static final FileSource PROVIDER_TAXONOMY =
			new FileSource(FileSourceType.FILE_SYSTEM_DIR, TestFilesLocations.PROVIDER_TAXONOMY_DIR.getPath())
					.includePatterns("nucc_taxonomy.csv").alias("NUCC taxonomy file");

	public static final FileSource RBCS_TAXONOMY =
			new FileSource(FileSourceType.FILE_SYSTEM_DIR, TestFilesLocations.RBCS_DIR.getPath())
					.includePatterns("RBCS_TAXONOMY_FINAL_CY03.csv").alias("RBCS taxonomy file");

	public static final FileSource CARC_RARC =
			new FileSource(FileSourceType.FILE_SYSTEM_DIR, TestFilesLocations.CARC_RARC_DIR.getPath())
					.includePatterns("carc.csv, rarc.csv").alias("Carc/Rarc Files");

	/**
	 * Static fields are initialized in declaration order, so this copy of NDC_PRODUCT must stay
	 * below it; moved above, it would be built from a null source.
	 */
	public static final FileSource NDC_PRODUCT_TEST =
			new FileSource(NDC_PRODUCT).includePatterns("ndc_product_test.txt");

}
