/*
 * Integer result callback; implementers must supply both onResult(int) and onResult(Integer).
 */
package com.tornetix.inshadow.nativizer;

public interface IIntegerResultCallback extends IResultCallback<Integer> {
    void onResult(int result);
}
