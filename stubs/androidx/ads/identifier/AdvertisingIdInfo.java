// Stand-in for androidx.ads.identifier's AdvertisingIdInfo.
package androidx.ads.identifier;

/**
 * Carries only the id, while the androidx class also reports the provider package name and whether
 * limit ad tracking is enabled.
 */
public class AdvertisingIdInfo {
  private final String id;

  AdvertisingIdInfo(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
