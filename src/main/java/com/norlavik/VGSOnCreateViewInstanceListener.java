/*
 * Callbacks the field managers invoke on field creation and renaming.
 */
package com.norlavik;

import com.verygoodsecurity.vgscollect.view.InputFieldView;

public interface VGSOnCreateViewInstanceListener {
    void onCreateViewInstance(InputFieldView view);
    void rebindView(InputFieldView view);
}
