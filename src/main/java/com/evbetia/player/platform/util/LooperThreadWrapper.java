/*
 * Starts a named thread that runs an Android Looper and shares its Looper and Handler with other
 * threads. The constructor starts that thread at once, and the thread publishes both objects under
 * initLock. awaitInit and awaitPrepare block until the handler exists or the thread has finished.
 * getLooper and getQuitHandler return the objects, or throw once the thread is gone, and terminate
 * posts a quit onto the loop. Every field is read and written under initLock, and the thread calls
 * notifyAll both after setup and after the loop ends, so waiters wake in either case.
 */
package com.evbetia.player.platform.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evbetia.player.util.function.Consumer;

public class LooperThreadWrapper {
   /**
    * Monitor for handler, looper and isFinished; it is notified once when setup is done and once
    * when the loop exits.
    */
   public final Object initLock = new Object();
   public final String threadName;
   public Handler handler;
   public Looper looper;
   /**
    * Becomes true only after Looper.loop has returned or thrown, and from then on handler and
    * looper stay null.
    */
   public boolean isFinished;

   public LooperThreadWrapper(String threadName, Consumer<String> trace) {
      this.threadName = threadName;
      Thread looperThread = new Thread(() -> {
         // Looper.prepare and Looper.myLooper bind to the calling thread, so they must run inside
         // the new thread and not in the constructor.
         Looper.prepare();

         synchronized (initLock) {
            looper = Looper.myLooper();
            // Messages sent to this handler only produce a trace line; the handler mainly serves
            // to post runnables onto the looper thread.
            handler = new Handler(Looper.myLooper()) {
               @Override
               public void handleMessage(Message msg) {
                  trace.accept("[" + threadName + "] message");
               }
            };
            initLock.notifyAll();
         }

         try {
            Looper.loop();
         } finally {
            synchronized (initLock) {
               looper = null;
               handler = null;
               isFinished = true;
               initLock.notifyAll();
            }
         }
         // This line is reached only when loop returns normally; an exception escaping the loop
         // skips the trace.
         trace.accept("[" + threadName + "] quit");
      }, threadName);
      looperThread.start();
   }

   /**
    * awaitInit swallows an interrupt and sets the flag again; this check turns that flag into an
    * InterruptedException. isInterrupted does not clear the flag, so it stays set after the throw.
    */
   public void awaitPrepare() throws InterruptedException {
      awaitInit();
      if (Thread.currentThread().isInterrupted()) {
         throw new InterruptedException(threadName + " was interrupted");
      }
   }

   public final void awaitInit() {
      synchronized (initLock) {
         if (!isFinished) {
            // Waits until the handler exists or the thread has finished. An interrupt during the
            // wait ends it early and leaves the thread's interrupt flag set.
            while (handler == null && !isFinished) {
               try {
                  initLock.wait();
               }
               catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
                  return;
               }
            }
         }
      }
   }

   public boolean isFinished() {
      synchronized (initLock) {
         return isFinished;
      }
   }

   public void terminate() {
      boolean interrupted = false;
      synchronized (initLock) {
         // Waits for the looper even when interrupted, so a terminate before the thread is ready
         // still quits it. The interrupt flag is restored afterwards.
         while (handler == null && !isFinished) {
            try {
               initLock.wait();
            }
            catch (InterruptedException ex) {
               interrupted = true;
            }
         }
         // Quit is posted rather than called here, so it runs on the looper thread after the
         // messages already queued. If the thread has already finished, nothing is posted.
         if (!isFinished) {
            handler.post(() -> looper.quit());
         }
      }
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Throws InterruptedException in two cases: the caller was interrupted while waiting, or the
    * thread has already finished and cleared the looper.
    */
   public Looper getLooper() throws InterruptedException {
      awaitPrepare();
      synchronized (initLock) {
         if (looper == null) {
            throw new InterruptedException("looper already finished");
         }
         return looper;
      }
   }

   /**
    * Works like getLooper but returns the handler, which callers can use to post work, including a
    * quit, onto the looper thread.
    */
   public Handler getQuitHandler() throws InterruptedException {
      awaitPrepare();
      synchronized (initLock) {
         if (handler == null) {
            throw new InterruptedException("looper already finished");
         }
         return handler;
      }
   }
}
