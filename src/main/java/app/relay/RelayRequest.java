/*
 * Tracks one relayed request: the epoch when it was created, its reply channel, the current OkHttp
 * call and a cancel flag. cancel sets the flag, cancels any running call and releases the gate.
 * After that, send stops posting replies to the main thread.
 */
package app.relay;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.HttpUrl;

import app.bundle.ProxyRequestTask;

public final class RelayRequest {
   public final AtomicBoolean cancelled;
   public volatile Call call;
   public final Semaphore gate;
   public final long epoch;
   public final String requestId;
   public final ReplyChannel reply;
   public volatile HttpUrl session;
   public volatile Snapshot snapshot;
   public final RelayClient owner;
   public volatile boolean closed;
   public final AtomicBoolean started;

   public RelayRequest(long epoch, ReplyChannel reply, String requestId, RelayClient owner) {
      this.owner = owner;
      this.requestId = requestId;
      this.reply = reply;
      this.epoch = epoch;
      this.cancelled = new AtomicBoolean(false);
      // The gate starts with no permits, so a thread acquiring it waits until cancel releases one.
      this.gate = new Semaphore(0);
      this.started = new AtomicBoolean(false);
   }

   public final void cancel() {
      this.cancelled.set(true);
      Call activeCall = this.call;
      if (activeCall != null) {
         activeCall.cancel();
      }

      this.gate.release();
   }

   public final void send(String type, JSONObject json) throws JSONException {
      if (!this.cancelled.get()) {
         String message = json.put("v", 1).put("id", this.requestId).put("type", type).toString();
         owner.mainHandler.post(new ProxyRequestTask(owner, this, type, message, 2));
      }
   }

   public final boolean isActive() {
      // A request is active only while the client is open, the request is not cancelled, and no
      // invalidateSessions has run since the request was created.
      return !this.owner.closed && !this.cancelled.get() && this.epoch == this.owner.epoch;
   }

   public final String sessionChangedError() throws JSONException {
      return (new JSONObject()).put("v", 1).put("id", this.requestId).put("type", "error").put("code", "session_changed").put("message", "登录状态已变化，请重新查询操作结果").toString();
   }
}
