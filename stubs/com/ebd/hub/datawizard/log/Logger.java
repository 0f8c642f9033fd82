// Stand-in for the integration server's API, which no registry serves: only what ReporterPE calls.
package com.ebd.hub.datawizard.log;

public class Logger {

    public void logMessage(int jobNr, String text) {
        System.out.println("[" + jobNr + "] " + text);
    }

    public void logMessage(int jobNr, String profileName, int phase, String text, int line, Throwable t) {
        System.out.println("[" + jobNr + "/" + profileName + "/" + phase + "] " + text);
    }

    public void logError(int jobNr, String profileName, Throwable t, int line) {
        System.err.println("[" + jobNr + "/" + profileName + "] ERROR " + t);
    }
}
