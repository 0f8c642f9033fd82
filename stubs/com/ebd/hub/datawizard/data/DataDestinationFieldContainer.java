// Stand-in for the integration server's API, which no registry serves: only what ReporterPE calls.
package com.ebd.hub.datawizard.data;

public class DataDestinationFieldContainer {
}
