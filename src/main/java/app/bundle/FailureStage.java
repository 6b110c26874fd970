package app.bundle;

/** Update stage where a failure occurred. */
public enum FailureStage {
    /**
     * Stored as the nullable Diagnostics.failureStage; hashCode maps null to 0.
     */
    CONFIGURATION,
    METADATA,
    DOWNLOAD,
    CHECKSUM,
    VERIFY_INSTALL;
}
