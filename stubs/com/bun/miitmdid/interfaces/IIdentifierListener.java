// Stand-in for the MSA OAID SDK (a device identifier service, not served here).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
