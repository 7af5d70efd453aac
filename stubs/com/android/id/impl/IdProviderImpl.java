/*
 * Stand-in for the id provider the MSA OAID device service ships; SdkManager.initOaid only checks
 * that it is present. Not part of the SDK's jar.
 */
package com.android.id.impl;

public class IdProviderImpl {
}
