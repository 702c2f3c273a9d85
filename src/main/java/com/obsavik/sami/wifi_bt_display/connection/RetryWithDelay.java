/*
 * A retry handler for retryWhen. Each upstream error runs onRetry, then either resubscribes after
 * delayMillis or, once the retry limit is reached, passes the error on.
 */
package com.obsavik.sami.wifi_bt_display.connection;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

   private final int maxRetries;
   private final int delayMillis;
   private int retryCount;
   private Action0 onRetry;

   public RetryWithDelay(final int maxRetries, final int delayMillis, Action0 onRetry) {
      this.maxRetries = maxRetries;
      this.delayMillis = delayMillis;
      this.onRetry = onRetry;
      this.retryCount = 0;
   }

   @Override
   public Observable<?> call(Observable<? extends Throwable> attempts) {
      return attempts.flatMap(throwable -> {
         Log.e("RxBluetoothClientSocket", "Retrying error: " + throwable.getMessage());
         onRetry.call();

         // A value of -1 disables the limit. The counter is never reset, so with maxRetries 3 the
         // third error this instance sees fails the stream after two retries.
         if (maxRetries != -1 && ++retryCount >= maxRetries)
            return Observable.error(throwable);
         return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
      });
   }
}
