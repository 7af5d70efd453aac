/*
 * Stand-in for the MSA OAID device service's answer listener (com.bun.miitmdid). Not part of the
 * SDK's jar.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
