package app.bundle;

/**
 * State of the latest web bundle update check.
 */
public enum UpdateState { IDLE, CHECKING, DISABLED, ALREADY_KNOWN, STAGED, FAILED }
