/*
 * Receives a String result; onResult(String) restates the generic method.
 */
package com.tornetix.inshadow.nativizer;

public interface IStringResultCallback extends IResultCallback<String> {
    void onResult(String result);
}
