/*
 * Generic single-method callback that delivers one result of type T.
 */
package com.tornetix.inshadow.nativizer;

public interface IResultCallback<T> {
    void onResult(T result);
}
