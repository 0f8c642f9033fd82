// Stand-in for the integration server's API, which no registry serves: only what ReporterPE calls.
package com.ebd.hub.datawizard.log;

public class LogSettings {
    public static final int KEY_PHASE6 = 6;
}
