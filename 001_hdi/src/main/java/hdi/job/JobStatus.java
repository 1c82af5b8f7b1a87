package hdi.job;

/**
 * Status of job.
 */
public enum JobStatus {

    /**
     * Assigned by the two shorter-form constructors that take no explicit status.
     */
    IN_PROCESS,
    COMPLETED,
    ERROR,
    CANCELLED
}
