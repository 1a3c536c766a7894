/*
 * Boolean result callback; implementers must supply both onResult(boolean) and onResult(Boolean).
 */
package com.tornetix.inshadow.nativizer;

public interface IBooleanResultCallback extends IResultCallback<Boolean> {
    void onResult(boolean result);
}
