// Stand-in for the integration server's API, which no registry serves: only what ReporterPE calls.
package com.ebd.hub.datawizard.plugin;

import com.ebd.hub.datawizard.data.AbstractResponseUnit;
import com.ebd.hub.datawizard.data.DataDestinationFieldContainer;
import com.ebd.hub.datawizard.log.Logger;

import java.io.File;
import java.util.List;
import java.util.Locale;

public abstract class AbstractPostExecuter {

    private final Logger logger = new Logger();
    private final Profile profile = new Profile("example");

    public abstract String getLabel(Locale l);

    public abstract File execute(File in, List<DataDestinationFieldContainer> mappedData, AbstractResponseUnit unit) throws Exception;

    public Logger getLogger() {
        return logger;
    }

    public int getJobNr() {
        return 0;
    }

    public Profile getProfile() {
        return profile;
    }
}
