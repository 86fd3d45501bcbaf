// Stand-in for the Zebra device's EMDK SDK, which is not served: the result of opening EMDK.
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS }

    public STATUS_CODE statusCode = STATUS_CODE.SUCCESS;
}
