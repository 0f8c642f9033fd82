package de.prinerix.reporter;

import com.ebd.hub.datawizard.log.Logger;

/**
 * Stand-in for the licence check: the key scheme it checks is not to be had here,
 * so it refuses every key, given or not.
 */
public class License {

    /**
     * The key, logger and job number are ignored, so the result never varies.
     */
    public static LicenseType isLicensed(String licenseKey, Logger logger, int jobNr) {
        return LicenseType.NONE;
    }
}
