/*
 * Stand-in for the MSA OAID device service's id holder (com.bun.miitmdid). Not part of the SDK's
 * jar.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
