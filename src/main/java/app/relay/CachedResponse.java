package app.relay;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * The body of a relayed request: its content type and bytes, written as they are.
 */
public final class CachedResponse extends RequestBody {
   public final MediaType header;
   public final byte[] bytes;

   public CachedResponse(MediaType header, byte[] bytes) {
      this.header = header;
      this.bytes = bytes;
   }

   /**
    * Length of the stored bytes; the header is not counted.
    */
   public final long size() {
      return this.bytes.length;
   }

   @Override
   public MediaType contentType() {
      return this.header;
   }

   @Override
   public long contentLength() {
      return size();
   }

   @Override
   public void writeTo(BufferedSink sink) throws IOException {
      sink.write(this.bytes);
   }
}
