// Stand-in for the integration server's API, which no registry serves: only what ReporterPE calls.
package com.ebd.util.io;

import java.io.File;

public class IOUtils {

    public static void deleteFile(File file) {
        if (file != null) {
            file.delete();
        }
    }
}
