/*
 * Contract for the wallet services: DeviceWalletModule asks each one for availability and push
 * status, keeps the one it picks, and later calls pushCard, which settles the given RNPromise.
 */
package com.talrevo;

import android.app.Activity;
import android.content.Context;

import com.talrevo.models.RNPromise;
import com.talrevo.models.ServiceStatusListener;
import com.talrevo.models.ZilchCard;

public interface ProvisioningService {
  Boolean isAvailable();
  Boolean isDefault(Context context);
  void openWalletApp(Context context, Activity activity);
  void getCardPushStatus(
      ZilchCard card,
      ServiceStatusListener listener,
      Context context,
      Activity activity
  );
  void pushCard(
      ZilchCard card,
      RNPromise rnPromise,
      Context context,
      Activity activity
  );
}
