/*
 * Completion callback with no value; implementers must supply onResult() and onResult(Void).
 */
package com.tornetix.inshadow.nativizer;

public interface IVoidResultCallback extends IResultCallback<Void> {
    void onResult();
}
