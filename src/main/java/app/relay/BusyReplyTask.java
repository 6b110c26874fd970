/*
 * Posted to the main thread by RelayClient.submit when too many sessions are open. run holds the
 * client's lock and replies only if the client is still open and its epoch matches the one
 * captured when the task was built.
 */
package app.relay;

import org.json.JSONObject;

// Answers a request with a "busy" error when too many requests are already in flight.
public final class BusyReplyTask implements Runnable {
   public final long epoch;
   public final ReplyChannel reply;
   public final String requestId;
   public final RelayClient owner;

   public BusyReplyTask(long epoch, ReplyChannel reply, String requestId, RelayClient owner) {
      this.owner = owner;
      this.epoch = epoch;
      this.reply = reply;
      this.requestId = requestId;
   }

   @Override
   public final void run() {
      synchronized (owner.lock) {
         // Any invalidateSessions or shutdown after posting bumps the epoch, so this busy reply is
         // dropped.
         if (!owner.closed && owner.epoch == epoch) {
            try {
               String message = (new JSONObject()).put("v", 1).put("id", requestId).put("type", "error").put("code", "busy").toString();
               reply.deliver(message);
            } catch (Throwable ignored) {
            }

         }
      }
   }
}
