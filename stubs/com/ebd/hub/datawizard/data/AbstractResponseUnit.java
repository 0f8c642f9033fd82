// Stand-in for the integration server's API, which no registry serves: only what ReporterPE calls.
package com.ebd.hub.datawizard.data;

public abstract class AbstractResponseUnit {

    public int getCompressType() {
        return 0;
    }

    public boolean isCallBeforeArchiveOperation() {
        return false;
    }
}
