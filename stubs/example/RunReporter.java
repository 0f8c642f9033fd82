// The example start: does the integration server's part of calling ReporterPE on a JSON file, no more.
package example;

import com.ebd.hub.datawizard.data.AbstractResponseUnit;

import de.prinerix.reporter.ReporterPE;

import java.io.File;
import java.util.List;

public class RunReporter {

    public static void main(String[] args) throws Exception {
        File result = new ReporterPE().execute(new File(args[0]), List.of(), new AbstractResponseUnit() {});
        System.out.println(result.getPath());
    }
}
