// Stand-in for the MSA OAID SDK (a device identifier service, not served here): the empty
// supplier, which has no id.
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

public class IdSupplierImpl implements IdSupplier {
    @Override
    public String getOAID() {
        return "";
    }
}
