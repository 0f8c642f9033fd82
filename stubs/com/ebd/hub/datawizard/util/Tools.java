// Stand-in for the integration server's API, which no registry serves: only what ReporterPE calls.
package com.ebd.hub.datawizard.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Tools {

    public static void loadProperty(Properties props, InputStream in) throws IOException {
        try (in) {
            props.load(in);
        }
    }

    public static File getBasicTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
