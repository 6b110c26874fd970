/*
 * Immutable value holder for bundle installation state: the active, pending, trial and previous
 * bundle identifiers, the trial's id, the most recent install failure and two lists of rejected
 * entries. Equality, hashing and the text form each cover all eight fields, so two snapshots are
 * equal only when every field matches.
 */
package app.bundle;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class BundleSnapshot {
    public final String active;
    public final String pending;
    public final String trial;
    public final String previous;
    public final String trialId;
    public final InstallFailure lastFailure;
    /**
     * Unlike the nullable string and failure fields, both lists must be non-null, because equals
     * and hashCode call methods on them directly.
     */
    public final ArrayList rejected;
    public final ArrayList confirmedRejected;

    public BundleSnapshot(String active, String pending, String trial, String previous, String trialId, InstallFailure lastFailure, ArrayList rejected, ArrayList confirmedRejected) {
        this.active = active;
        this.pending = pending;
        this.trial = trial;
        this.previous = previous;
        this.trialId = trialId;
        this.lastFailure = lastFailure;
        this.rejected = rejected;
        this.confirmedRejected = confirmedRejected;
    }

    @Override
    public boolean equals(Object other) {
        BundleSnapshot that;
        if (this == other) {
            return true;
        }
        if (!(other instanceof BundleSnapshot)) {
            return false;
        }
        that = (BundleSnapshot) other;
        // Nullable fields go through Intrinsics.areEqual, which treats two nulls as equal. The two
        // lists are compared element by element with ArrayList.equals.
        return Intrinsics.areEqual(this.active, that.active) && Intrinsics.areEqual(this.pending, that.pending) && Intrinsics.areEqual(this.trial, that.trial) && Intrinsics.areEqual(this.previous, that.previous) && Intrinsics.areEqual(this.trialId, that.trialId) && Intrinsics.areEqual(this.lastFailure, that.lastFailure) && this.rejected.equals(that.rejected) && this.confirmedRejected.equals(that.confirmedRejected);
    }

    @Override
    public int hashCode() {
        int activeHash;
        int pendingHash;
        int trialHash;
        int previousHash;
        int trialIdHash;
        // failureHash starts at 0, so a null lastFailure adds 0, just as each null string field
        // does below.
        int failureHash = 0;
        if (this.active == null) {
            activeHash = 0;
        } else {
            activeHash = this.active.hashCode();
        }
        if (this.pending == null) {
            pendingHash = 0;
        } else {
            pendingHash = this.pending.hashCode();
        }
        if (this.trial == null) {
            trialHash = 0;
        } else {
            trialHash = this.trial.hashCode();
        }
        if (this.previous == null) {
            previousHash = 0;
        } else {
            previousHash = this.previous.hashCode();
        }
        if (this.trialId == null) {
            trialIdHash = 0;
        } else {
            trialIdHash = this.trialId.hashCode();
        }
        if (this.lastFailure != null) {
            failureHash = this.lastFailure.hashCode();
        }
        int result = (((((activeHash * 31 + pendingHash) * 31 + trialHash) * 31 + previousHash) * 31 + trialIdHash) * 31 + failureHash) * 31;
        result = (this.rejected.hashCode() + result) * 31;
        return this.confirmedRejected.hashCode() + result;
    }

    @Override
    public String toString() {
        // The label reads Snapshot rather than the class name, and each list prints through its
        // own toString.
        return "Snapshot(active=" + this.active + ", pending=" + this.pending + ", trial=" + this.trial + ", previous=" + this.previous + ", trialId=" + this.trialId + ", lastFailure=" + this.lastFailure + ", rejected=" + this.rejected + ", confirmedRejected=" + this.confirmedRejected + ")";
    }
}
