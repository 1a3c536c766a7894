/*
 * Receives a byte array result; onResult(byte[]) restates the generic method.
 */
package com.tornetix.inshadow.nativizer;

public interface IDataResultCallback extends IResultCallback<byte[]> {
    void onResult(byte[] data);
}
