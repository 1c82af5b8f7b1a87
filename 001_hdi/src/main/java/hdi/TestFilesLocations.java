/*
 * Gathers test fixture paths for claim, payment and other EDI samples, code-set files, rule files
 * and schemas, and offers default methods that parse or print EDI input through EdiParser. Every
 * path is relative, so each File resolves against the process working directory. The EDI samples
 * sit under ../clinsight, while code sets, rules and schemas sit under the current directory. Each
 * helper builds a parser from a FileInfo or a File, sets its modes and closes it through
 * try-with-resources before returning, so callers never hold an open parser.
 */
package hdi;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface TestFilesLocations {
  String CLAIMS_BASE_DIR = "../clinsight/data_files/claims/in";
  String EDI_277_BASE_DIR = "../clinsight/data_files/277";
  String EDI_278_BASE_DIR = "../clinsight/data_files/278";
  String EDI_271_BASE_DIR = "../clinsight/data_files/271";
  String EDI_834_BASE_DIR = "../clinsight/data_files/834";
  String EDI_810_BASE_DIR = "../clinsight/data_files/810";

  /**
   * Resolves to ../clinsight/data_files/claims/in/generated; the directories below nest the same
   * way under CLAIMS_BASE_DIR.
   */
  File GENERATED_FILES_DIR = new File(CLAIMS_BASE_DIR, "generated");

  File MISC_TEST_FILES_DIR = new File(CLAIMS_BASE_DIR, "misc_test_files");

  File COMPREHENSIVE_TEST_FILES = new File(CLAIMS_BASE_DIR, "comprehensive_test_files");

  String EDI_INST_TEST_FILE_NAME = "837I.02012020.090121.dat";
  File EDI_INST_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, EDI_INST_TEST_FILE_NAME);

  File EDI_INST_COMPREH_FILE = new File(COMPREHENSIVE_TEST_FILES, "inst_comprehensive.dat");

  File EDI_INST_MULTIPLE_NOTES =
      new File(COMPREHENSIVE_TEST_FILES, "inst_multiple_notes.dat");

  String EDI_PROF_TEST_FILE_NAME = "prof_comprehensive.dat";
  File EDI_PROF_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, EDI_PROF_TEST_FILE_NAME);
  /**
   * An alias for the same File instance as EDI_PROF_TEST_FILE, so both point to
   * prof_comprehensive.dat.
   */
  File EDI_837P_UT_TEST_FILE = EDI_PROF_TEST_FILE;

  String EDI_DENT_TEST_FILE_NAME = "837D-all-fields.dat";
  /**
   * The file name is written here as a literal equal to EDI_DENT_TEST_FILE_NAME, so renaming the
   * file means changing both.
   */
  File EDI_DENT_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, "837D-all-fields.dat");

  File HCFA_UB_DIR = new File(CLAIMS_BASE_DIR, "pit_ub_hcfa");
  File HCFA_TEST_FILE = new File(HCFA_UB_DIR, "CCNN-TerminalStatus-HCFA-CCNNC-20190315.txt");

  File INVALID_DIR = new File(CLAIMS_BASE_DIR, "invalid");
  File NOT_EDI_FILE = new File(INVALID_DIR, "not_edi.dat");
  File UNEXPECTED_SEGMENTS_FILE =
      new File(INVALID_DIR, "unexpected_segments.dat");
  File TOO_MANY_ISSUES_FILE =
      new File(INVALID_DIR, "837p_too_many_issues.dat");

  File EXAMPLES_835_D = new File(CLAIMS_BASE_DIR, "examples_835_837d");

  File FILES_WITH_ISSUES_DIR = new File(CLAIMS_BASE_DIR, "files_with_issues");
  /**
   * The name includes a template subdirectory, giving
   * files_with_issues/template/inst_bad_prin_diag.dat.
   */
  File BAD_DIAG_FILE =
      new File(FILES_WITH_ISSUES_DIR, "template/inst_bad_prin_diag.dat");
  File BAD_PROC_FILE =
      new File(FILES_WITH_ISSUES_DIR, "template/inst_bad_proc.dat");
  File INST_BAD_PTP_FILE =
      new File(FILES_WITH_ISSUES_DIR, "inst_ptp.dat");
  File INST_BAD_MUE_FILE =
      new File(FILES_WITH_ISSUES_DIR, "mue_test.dat");
  File INVALID_QUALIFIER_FILE = new File(FILES_WITH_ISSUES_DIR, "invalid_qualifier_837p.dat");
  File INVALID_SEGNAME_FILE =
      new File(FILES_WITH_ISSUES_DIR, "837p_invalid_line.dat");

  File EDI_MULTI_CLAIM_DIR = new File(CLAIMS_BASE_DIR, "multiclaim");
  File EDI_MULTI_CLAIM_FILE = new File(EDI_MULTI_CLAIM_DIR, "837p_multiclaim.dat");

  File EDI_MULTI_PAYMENT_FILE = new File(EDI_MULTI_CLAIM_DIR, "835_multi.dat");
  File EDI_MULTI_TRAN_FILE = new File(EDI_MULTI_CLAIM_DIR, "multi_tran.dat");

  /**
   * Not under CLAIMS_BASE_DIR; it sits directly below ../clinsight/data_files.
   */
  File X12_EXAMPLES_835_837_DIR = new File("../clinsight/data_files/x12examples");

  File EDI_SPEC_EXAMPLES_DIR = new File(CLAIMS_BASE_DIR, "spec_examples");
  File PROF_SPEC_EXAMPLES_DIR = new File(EDI_SPEC_EXAMPLES_DIR, "prof");
  File PROF_SPEC_HOME_INFUSION_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "home-infusion-ndc.dat");
  /**
   * Lives in MISC_TEST_FILES_DIR, not in PROF_SPEC_EXAMPLES_DIR like its neighbors.
   */
  File PROF_SPEC_PROPERTY_CASUALTY_FILE = new File(MISC_TEST_FILES_DIR, "accident.dat");

  File PROF_SPEC_COB_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "cob-payera-payerb.dat");
  File PROF_SPEC_COMMERCIAL_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "commercial.dat");
  File PROF_SPEC_RESUB_REPLACEMENT_FILE =
      new File(PROF_SPEC_EXAMPLES_DIR, "commercial-replacement.dat");
  File PROF_SPEC_AMBULANCE_FILE =
      new File(PROF_SPEC_EXAMPLES_DIR, "ambulance.dat");

  /**
   * The name includes a payment subdirectory of EDI_SPEC_EXAMPLES_DIR.
   */
  File EDI_835_TEST_FILE = new File(EDI_SPEC_EXAMPLES_DIR, "payment/835.edi");

  File PAYMENT_UT_DIR = new File(CLAIMS_BASE_DIR, "835_ut");
  String EDI_835_UT_TEST_FILE_NAME = "negotiated_discount.dat";
  File EDI_835_UT_TEST_FILE =
      new File(PAYMENT_UT_DIR, EDI_835_UT_TEST_FILE_NAME);
  File EDI_835_PLB_TEST_FILE = new File(MISC_TEST_FILES_DIR, "835-plb.dat");
  File EDI_835_DOLLARS_SEPARATE_TEST_FILE = new File(EDI_SPEC_EXAMPLES_DIR, "payment/dollars_data_separate.dat");
  File EDI_835_NOT_COVERED_INPATIENT_TEST_FILE = new File(PAYMENT_UT_DIR, "not_covered_inpatient.edi");
  File EDI_835_MOA_TEST_FILE = new File(MISC_TEST_FILES_DIR, "835-moa.dat");
  File EDI_835_MIA_TEST_FILE = new File(MISC_TEST_FILES_DIR, "835-mia.dat");
  File EDI_837P_MIA_MOA_TEST_FILE = new File(MISC_TEST_FILES_DIR, "837p-mia-moa.dat");

  String EDI_834_ALL_FIELDS_FILE_NAME = "834-all-fields.edi";
  File EDI_834_ALL_FIELDS_FILE = new File(EDI_834_BASE_DIR, EDI_834_ALL_FIELDS_FILE_NAME);

  String EDI_277CA_ALL_FIELDS_FILE_NAME = "277CA-all-fields.edi";
  File EDI_277CA_ALL_FIELDS_FILE = new File(EDI_277_BASE_DIR, EDI_277CA_ALL_FIELDS_FILE_NAME);
  File EDI_277CA_RECEIVER_REJECTED_FILE = new File(EDI_277_BASE_DIR, "277CA-receiver-rejected.edi");

  /**
   * Code sets and rule files resolve under ./data_files of the working directory, which is a
   * different root from the ../clinsight claim samples.
   */
  String CODE_SETS_BASE_DIR = "./data_files/codesets";
  File DIAG_DIR = new File(CODE_SETS_BASE_DIR, "dx");
  File PROVIDER_TAXONOMY_DIR = new File(CODE_SETS_BASE_DIR, "taxonomy");
  File RBCS_DIR = new File(CODE_SETS_BASE_DIR, "rbcs");
  File RBCS_TAXONOMY_FILE = new File(RBCS_DIR, "2021_RBCS_Taxonomy.csv");
  File CARC_RARC_DIR = new File(CODE_SETS_BASE_DIR, "carc_rarc");

  File PROC_DIR = new File(CODE_SETS_BASE_DIR, "proc");
  File CPT_CODE_SET_FILE = new File(PROC_DIR, "cpt/OPTUM_CPT_BASE_COVERAGE_2021_01.TAB");
  File HCPC_CODE_SET_FILE = new File(PROC_DIR, "hcpcs/HCPC2021_04_CONTR_ANWEB.txt");
  File ICD_PCS_CODE_SET_FILE = new File(PROC_DIR, "icdpcs/icd10pcs_order_2021.txt");
  File ICD9_PCS_CODE_SET_FILE = new File(PROC_DIR, "icdpcs/zCMS32_DESC_LONG_SG.txt");

  File UB_DIR = new File(CODE_SETS_BASE_DIR, "UB");
  File NDC_DIR = new File(CODE_SETS_BASE_DIR, "ndc");
  File NDC_PRODUCT_TEST_FILE = new File(NDC_DIR, "ndc_product_test.txt");

  File OCC_CODE_SET_FILE = new File(UB_DIR, "OPTUM_UB04_OCCURRENCE_DATE_CODES_2020_11.txt");
  File OCC_SPAN_CODE_SET_FILE = new File(UB_DIR, "OPTUM_UB04_OCCURRENCE_SPAN_CODES_2020_11.txt");

  String PROC_RULES_BASE_DIR = "./data_files/codeeditrule";
  File PTP_DIR = new File(PROC_RULES_BASE_DIR, "ptp");
  File PTP_TEST_DIR = new File(PROC_RULES_BASE_DIR, "ptp-test");
  File MUE_DIR = new File(PROC_RULES_BASE_DIR, "mue");
  File AGE_GENDER_DIR = new File(PROC_RULES_BASE_DIR, "age_gender");

  /**
   * The PTP file is taken from the ptp-test directory, not from PTP_DIR.
   */
  File PTP_FILE = new File(PTP_TEST_DIR, "ccipra-v281r0-f1.csv");
  File MUE_FILE = new File(MUE_DIR,
      "MCR_MUE_PractitionerServices_Eff_04-01-2022.csv");
  File AGE_FILE = new File(AGE_GENDER_DIR, "Age_CY22Q1.csv");
  File GENDER_FILE = new File(AGE_GENDER_DIR, "Gender_CY22Q1.csv");

  /**
   * Schema directories are also relative to the working directory.
   */
  File OPEN_EDI_DIR = new File("./schemas");
  File OPEN_EDI_ALL_SCHEMAS_DIR = new File("./schemas_all");
  String EDI_FILES_DIR = "./data_files/edi-hipaa";

  File NCPDP_FILES_DIR = new File(CLAIMS_BASE_DIR, "ncpdp");
  File NCPDP_TEST_FILE = new File(NCPDP_FILES_DIR, "b1_ncpdp_test.dat");
  File NCPDP_TELCO_DUR_FILE = new File(NCPDP_FILES_DIR, "b1_telco_durpps.dat");
  File NCPDP_TELCO_COB_FILE = new File(NCPDP_FILES_DIR, "b1_telco_cob.dat");

  /**
   * Parses the EDI file with strict mode and split mode set to true
   */
  default EdiParsingResults parseEdi(File file) {
    // The parser is closed when the try block exits, after parse() has produced the results that
    // are returned.
    try (var parser = new EdiParser(new FileInfo(file)).isStrictMode(true).isSplitMode(true)) {
      return parser.parse();
    }
  }

  /**
   * Works like the single-argument version, but the caller chooses both modes.
   */
  default EdiParsingResults parseEdi(File file, boolean isStrictMode, boolean isSplitMode) {
    try (var parser = new EdiParser(new FileInfo(file)).isStrictMode(isStrictMode)
        .isSplitMode(isSplitMode)) {
      return parser.parse();
    }
  }

  /**
   * Parses text rather than a file, with fragment and split modes off.
   */
  default EdiParsingResults parseEdi(String ediText) {
    return parseEdi(ediText, false);
  }

  default EdiParsingResults parseEdi(String ediText, boolean isFragmentMode, boolean isSplitMode) {
    // Strict mode is always off for text input, and parseAll() is used here instead of the parse()
    // used for files.
    try (var parser = new EdiParser(new FileInfo(ediText)).isStrictMode(false)
        .isSplitMode(isSplitMode).isFragmentMode(isFragmentMode)) {
      return parser.parseAll();
    }
  }

  /**
   * Keeps split mode off and passes the fragment flag through.
   */
  default EdiParsingResults parseEdi(String ediText, boolean isFragmentMode) {
    return parseEdi(ediText, isFragmentMode, false);
  }

  default void dumpEDI(File file, boolean isSplitMode) {
    // Uses strict mode and writes every segment with its children, formatted by EdiSeg, to
    // standard error; nothing is returned.
    try (var parser = new EdiParser(new FileInfo(file)).isStrictMode(true).isSplitMode(isSplitMode)) {
      final EdiParsingResults results = parser.parse();
      System.err.println(EdiSeg.toFormattedStringWithChildren(results.segs()));
    }
  }

  /**
   * Reads a file in successive batches of batchSize and returns one copied result per batch, in
   * read order.
   */
  default List<EdiParsingResults> parseInChunks(File file, int batchSize, boolean isSplitMode) {
    final List<EdiParsingResults> resultsList = new ArrayList<>();
    // Built straight from the File with strict mode left unset, unlike the other helpers.
    try (var parser = new EdiParser(file).isSplitMode(isSplitMode)) {
      // The counter bounds the loop to at most 1001 batches, 0 through 1000 inclusive, and input
      // past that point is not read into the list.
      for (int batchI = 0; batchI <= 1000; batchI++) {
        final EdiParsingResults results = parser.parse(batchSize);
        // A batch with no root entities ends the loop and is not added, so an input with none
        // yields an empty list.
        if (results.rootEntityCount() > 0) {
          // Keep a copy of each batch's results.
          resultsList.add(new EdiParsingResults(results));
        } else {
          break;
        }
      }
    }
    return resultsList;
  }
}
