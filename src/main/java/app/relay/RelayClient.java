/*
 * Owns the HTTP client, an 8-thread worker pool and a map of in-flight RelayRequest sessions keyed
 * by request id. submit either posts a BusyReplyTask to the main thread or registers a session and
 * runs a ProxyRequestTask for it on the pool. shutdown and invalidateSessions cancel every mapped
 * session and bump the epoch, so any task or session holding the older epoch sees itself as stale.
 * The lock field guards the closed flag, and BusyReplyTask takes the same lock before replying.
 */
package app.relay;

import android.os.Handler;
import android.os.Looper;

import app.ximei.rent.MainActivity;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;

import app.bundle.DeferredAction;
import app.bundle.ProxyRequestTask;
import app.bundle.ResultMapper;

public final class RelayClient {
   public volatile boolean closed;
   public final String baseUrl;
   public volatile long epoch;
   public final OkHttpClient httpClient;
   public final Object lock;
   public final Handler mainHandler;
   public final NativeSessionManager store;
   public final ExecutorService executor;
   public final ConcurrentHashMap sessions;

   public RelayClient(MainActivity activity) {
      try {
         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         // Retries and redirects are off, so each relayed call makes one attempt to one URL.
         builder.retryOnConnectionFailure(false);
         builder.followRedirects(false);
         builder.followSslRedirects(false);
         builder.connectTimeout(15L, TimeUnit.SECONDS);
         builder.readTimeout(60L, TimeUnit.SECONDS);
         builder.writeTimeout(30L, TimeUnit.SECONDS);
         this.baseUrl = MainActivity.baseUrl();
         this.httpClient = builder.build();
         // The store is shared by every client with the same canonical files directory and base
         // URL, because the cache key joins both with '|'. The mapper runs only when that key is
         // absent.
         this.store = (NativeSessionManager) NativeSessionManager.cache.computeIfAbsent(
               activity.getFilesDir().getCanonicalPath() + "|" + this.baseUrl, new ResultMapper(new DeferredAction(1, activity), 1));
         this.mainHandler = new Handler(Looper.getMainLooper());
         this.executor = Executors.newFixedThreadPool(8);
         this.sessions = new ConcurrentHashMap();
         this.lock = new Object();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void invalidateSessions() {
      // The epoch is bumped before the loop, so every earlier session and queued busy reply fails
      // its epoch check even if it is not in the map.
      ++this.epoch;
      Iterator iterator = this.sessions.values().iterator();

      while(iterator.hasNext()) {
         RelayRequest request = (RelayRequest)iterator.next();
         request.cancel();
      }

      this.sessions.clear();
   }

   public final void shutdown() {
      synchronized(this.lock) {
         if (this.closed) {
            return;
         }

         this.closed = true;
         // This runs under the lock, so a BusyReplyTask sees both the closed flag and the new
         // epoch or neither.
         this.invalidateSessions();
         this.executor.shutdownNow();
      }

      // Close every idle pooled connection; connections still carrying a call stay in the pool.
      this.httpClient.connectionPool().evictAll();
   }

   public final void submit(String requestId, JSONObject request, ReplyChannel reply) {
      // At most 16 requests run at once; others get a busy reply.
      if (this.sessions.size() >= 16) {
         this.mainHandler.post(new BusyReplyTask(this.epoch, reply, requestId, this));
      } else {
         RelayRequest session = new RelayRequest(this.epoch, reply, requestId, this);
         // If the request id is already in the map, the existing session is kept, and the new
         // request gets neither a task nor a reply.
         Object current = this.sessions.putIfAbsent(requestId, session);
         if (current == null) {
            this.executor.execute(new ProxyRequestTask(this, session, request, requestId, 1));
         }
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
