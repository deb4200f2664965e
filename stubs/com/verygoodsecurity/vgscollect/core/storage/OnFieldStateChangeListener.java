// Stand-in for the VGS Collect SDK's OnFieldStateChangeListener.
package com.verygoodsecurity.vgscollect.core.storage;

import com.verygoodsecurity.vgscollect.core.model.state.FieldState;

public interface OnFieldStateChangeListener {
  void onStateChange(FieldState state);
}
