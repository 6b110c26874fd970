package app.relay;

import p0.q_2;

public final class CachedResponse {
   public final q_2 header;
   public final byte[] bytes;

   public CachedResponse(q_2 header, byte[] bytes) {
      this.header = header;
      this.bytes = bytes;
   }

   /**
    * Length of the stored bytes; the header is not counted.
    */
   public final long size() {
      return this.bytes.length;
   }
}
