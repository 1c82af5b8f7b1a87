/*
 * Lists the kinds of job, each paired with a readable label that Lombok exposes through the fluent
 * desc() accessor, for use in status displays.
 */
package hdi.job;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Type of job.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum JobType {

    CHECK("Claim Validation"),
    FILE_LOAD("File Load"),
    CSV_CONVERSION("CSV Conversion"),
    CODE_EDITS_LOAD("Code Edit Load"),
    CODE_LOAD("Code Set Load"),
    FILE_SOURCE_SCAN("File Source Scanning"),
    FILE_DELETION("File Deletion"),
    METRICS_GEN("Analytics Refresh");

    private final String desc;
}
