/*
 * Value object for the last rejected version and its reason, compared by both fields.
 */
package app.bundle;

import java.util.Objects;

/** Last rejected trial version and the reason reported for it. */
public final class InstallFailure {
    public final String version;
    public final String reason;

    public InstallFailure(String version, String reason) {
        this.version = version;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InstallFailure)) return false;
        InstallFailure o = (InstallFailure) other;
        return Objects.equals(version, o.version) && Objects.equals(reason, o.reason);
    }

    @Override
    public int hashCode() {
        // Combines both fields, consistent with equals.
        return 31 * (version == null ? 0 : version.hashCode()) + reason.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(version=" + version + ", reason=" + reason + ")";
    }
}
