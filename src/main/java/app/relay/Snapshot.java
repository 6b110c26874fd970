/*
 * Immutable pair of an epoch and a cookie string, compared by value. Two snapshots are equal when
 * their epochs match and their cookies are equal, and two null cookies count as equal. hashCode
 * combines the same two fields, so it agrees with equals.
 */
package app.relay;

import java.util.Objects;

public final class Snapshot {
   public final long epoch;
   public final String cookie;

   public Snapshot(long epoch, String cookie) {
      this.epoch = epoch;
      this.cookie = cookie;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Snapshot)) {
         return false;
      } else {
         Snapshot snapshot = (Snapshot)other;
         if (this.epoch != snapshot.epoch) {
            return false;
         } else {
            return Objects.equals(this.cookie, snapshot.cookie);
         }
      }
   }

   @Override
   public int hashCode() {
      // Long.hashCode mixes the high and low 32 bits of the epoch into one int.
      int epochHash = Long.hashCode(this.epoch);
      return epochHash * 31 + Objects.hashCode(this.cookie);
   }

   @Override
   public String toString() {
      return "Snapshot(epoch=" + this.epoch + ", cookie=" + this.cookie + ")";
   }
}
