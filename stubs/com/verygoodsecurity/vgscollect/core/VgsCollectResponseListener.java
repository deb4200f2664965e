// Stand-in for the VGS Collect SDK's VgsCollectResponseListener.
package com.verygoodsecurity.vgscollect.core;

import com.verygoodsecurity.vgscollect.core.model.network.VGSResponse;

public interface VgsCollectResponseListener {
  void onResponse(VGSResponse response);
}
