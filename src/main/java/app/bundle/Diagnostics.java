/*
 * Immutable snapshot of bundle update state: the selected, active, pending and trial identifiers,
 * the update status, and the stage and details of the last failure. It has value-based equals,
 * hashCode and toString over all eight fields, so two snapshots with the same contents compare
 * equal and can be used as map keys or in change checks.
 */
package app.bundle;

import kotlin.jvm.internal.Intrinsics;

public final class Diagnostics {
    public final String selected;
    public final String active;
    public final String pending;
    public final String trial;
    public final UpdateState updateStatus;
    public final FailureStage failureStage;
    public final String failedVersion;
    public final String lastFailure;

    public Diagnostics(String selected, String active, String pending, String trial,
                      UpdateState updateStatus, FailureStage failureStage,
                      String failedVersion, String lastFailure) {
        // updateStatus is the only field checked for null; every other field may be null, so for
        // example a state with no failure carries null failureStage, failedVersion and
        // lastFailure.
        Intrinsics.checkNotNullParameter(updateStatus, "updateStatus");
        this.selected = selected;
        this.active = active;
        this.pending = pending;
        this.trial = trial;
        this.updateStatus = updateStatus;
        this.failureStage = failureStage;
        this.failedVersion = failedVersion;
        this.lastFailure = lastFailure;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Diagnostics)) return false;
        
        Diagnostics that = (Diagnostics) other;
        if (!Intrinsics.areEqual(this.selected, that.selected)) return false;
        if (!Intrinsics.areEqual(this.active, that.active)) return false;
        if (!Intrinsics.areEqual(this.pending, that.pending)) return false;
        if (!Intrinsics.areEqual(this.trial, that.trial)) return false;
        // Enums are compared by identity, which also makes two null failureStage values equal.
        if (this.updateStatus != that.updateStatus) return false;
        if (this.failureStage != that.failureStage) return false;
        if (!Intrinsics.areEqual(this.failedVersion, that.failedVersion)) return false;
        return Intrinsics.areEqual(this.lastFailure, that.lastFailure);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier hash with null fields counted as 0, which keeps it consistent
        // with equals. For example, a snapshot whose string fields and failureStage are all null
        // hashes to updateStatus.hashCode() * 31^3.
        int result = this.selected == null ? 0 : this.selected.hashCode();
        result = result * 31 + (this.active == null ? 0 : this.active.hashCode());
        result = result * 31 + (this.pending == null ? 0 : this.pending.hashCode());
        result = result * 31 + (this.trial == null ? 0 : this.trial.hashCode());
        // No null guard is needed because the constructor rejects a null updateStatus.
        result = result * 31 + this.updateStatus.hashCode();
        result = result * 31 + (this.failureStage == null ? 0 : this.failureStage.hashCode());
        result = result * 31 + (this.failedVersion == null ? 0 : this.failedVersion.hashCode());
        result = result * 31 + (this.lastFailure == null ? 0 : this.lastFailure.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // Null fields print as "null", for example "failureStage=null", so the string always lists
        // all eight fields.
        return "Diagnostics(selected=" + this.selected + 
               ", active=" + this.active + 
               ", pending=" + this.pending + 
               ", trial=" + this.trial + 
               ", updateStatus=" + this.updateStatus + 
               ", failureStage=" + this.failureStage + 
               ", failedVersion=" + this.failedVersion + 
               ", lastFailure=" + this.lastFailure + 
               ")";
    }
}
