/*
 * Tracks one job's progress and outcome: its type, status, item counters, error and warning text,
 * and timestamps, keyed by a generated ObjectId hex string. Equality and hash code use only that
 * id. Callers bump the counters through incrementTotalCount and incrementProcessedCount, and
 * addWarnings appends formatted parsing issues that errorAndWarnings later joins with the error.
 * friendlyId and getElapsedTime derive display text and a running duration from the same fields.
 */
package hdi.job;

import hdi.edi.parser.ParsingIssue;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;

@Data
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class JobStat {

    /**
     * These strings equal the names of the fields below, so code can refer to those properties by
     * name.
     */
    public static final String TOTAL_ITEM_COUNT  = "totalItemCount";
    public static final String PROCESSED_ITEM_COUNT = "processedItemCount";
    public static final String NEW_ITEM_COUNT = "newItemCount";
    public static final String STATUS_FIELD = "status";
    public static final String TYPE_FIELD = "type";


    /**
     * The full constructor replaces this default of 1 with the given initial count.
     */
    private AtomicInteger numberOfWorkers = new AtomicInteger(1);

    @Id
    @EqualsAndHashCode.Include
    private String id = ObjectId.get().toHexString();
    private JobType type;
    private JobStatus status;
    private String name;  // optional

    private int totalItemCount = 0;
    private int processedItemCount = 0;
    /**
     * Starts at -1, unlike the other counters, which start at 0.
     */
    private int newItemCount = -1;
    private String error;
    private String warningsStr;
    private String statusMessage;
    private String lastItemProcessed;
    private String dataSetName;

    @CreatedDate
    private LocalDateTime createTimestamp;
    @LastModifiedDate
    private LocalDateTime updateTimestamp;
    private LocalDateTime endTimestamp;

    /**
     * Leaves type, status and createTimestamp unset, so getElapsedTime returns -1 until
     * createTimestamp is set.
     */
    private JobStat() {
    }

    public JobStat(JobType jobType, JobStatus status, String dataSetName) {
        this(jobType, null, status, dataSetName, 1);
    }

    public JobStat(JobType jobType, String name, String dataSetName) {
        this(jobType, name, JobStatus.IN_PROCESS, dataSetName, 1);
    }

    public JobStat(JobType jobType, String name, JobStatus status, String dataSetName, int initialNumberOfWorkers) {
        // Set directly so elapsed time is measured from object creation.
        createTimestamp = LocalDateTime.now();
        this.type = jobType;
        this.name = name;
        this.status = status;
        this.numberOfWorkers = new AtomicInteger(initialNumberOfWorkers);
        this.dataSetName = dataSetName;
    }

    public void incrementTotalCount(int count) {
        totalItemCount += count;
    }

    public void incrementProcessedCount(int count) {
        processedItemCount += count;
    }

    /**
     * Type FILE_LOAD, name null, data set "claims" and status COMPLETED give "FILE_LOAD-claims
     * (COMPLETED)".
     */
    public String friendlyId() {
        String s = genFriendlyId();
        s += " (" + status + ")";
        return s;
    }

    private String genFriendlyId() {
        String s = type.name();
        if (name != null) {
            s += "-" + name;
        }
        // Blank data set names are skipped, while name is checked only for null, so an empty name
        // still adds a dash.
        if (StringUtils.isNotBlank(dataSetName)) {
            s += "-" + dataSetName;
        }
        return s;
    }

    /**
     * Returns milliseconds from creation to endTimestamp, or to the current time while
     * endTimestamp is null.
     */
    public long getElapsedTime() {
        if (createTimestamp == null) {
            return -1;
        }

        LocalDateTime start = createTimestamp;
        LocalDateTime stop = endTimestamp;
        if (stop == null) {
            stop = LocalDateTime.now();
        }
        return Duration.between(start, stop).toMillis();
    }

    public void addWarnings(List<ParsingIssue> issues) {
        // A null or empty list leaves warningsStr unchanged, so it stays null if no warnings were
        // ever added.
        if (issues == null || issues.isEmpty()) return;

        if (warningsStr == null) {
            warningsStr = "";
        }

        for (ParsingIssue issue : issues) {
            // Each issue is added as its own newline-terminated line after any earlier warnings.
            warningsStr += (issue.toFormattedString() + "\n");
        }
    }

    /**
     * Error "E" and warnings "W\n" give "E\nW\n\n"; with neither set the result is empty.
     */
    public String errorAndWarnings() {
        StringBuilder buf = new StringBuilder();
        if (error != null) {
            buf.append(error).append("\n");
        }
        if (warningsStr != null) {
            buf.append(warningsStr).append("\n");
        }
        return buf.toString();
    }
}
