// Stand-in for QQ's connect SDK (sign-in service): not QQ's code; it signs nobody in by itself.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
