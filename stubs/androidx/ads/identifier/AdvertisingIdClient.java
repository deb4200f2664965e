// Stand-in for androidx.ads.identifier's AdvertisingIdClient: the device's ad service is set by the host.
package androidx.ads.identifier;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class AdvertisingIdClient {
  private static AdvertisingIdInfo provider;

  /** Device side: the ad service's answer, or null when the device has none. */
  public static void setProvider(String id) {
    provider = id == null ? null : new AdvertisingIdInfo(id);
  }

  public static boolean isAdvertisingIdProviderAvailable(Context context) {
    return provider != null;
  }

  public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
    return provider != null ? Futures.immediateFuture(provider)
        : Futures.immediateFailedFuture(new IllegalStateException("No advertising id provider"));
  }
}
