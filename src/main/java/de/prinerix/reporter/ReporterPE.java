/*
 * Post-execution step that turns a JSON file into a document built from a template and writes the
 * result over that same file. execute rejects compressed units unless called before archiving, and
 * stops when the licence check yields NONE. createReport then reads the JSON, takes its control
 * keys, loads the template from a URL and registers field metadata with JsonWalker. It then fills
 * the Freemarker template, optionally refreshes the result through an external office program, and
 * converts it to PDF or XHTML.
 */
package de.prinerix.reporter;

import com.ebd.hub.datawizard.data.AbstractResponseUnit;
import com.ebd.hub.datawizard.data.DataDestinationFieldContainer;
import com.ebd.hub.datawizard.log.LogSettings;
import com.ebd.hub.datawizard.plugin.AbstractPostExecuter;
import com.ebd.hub.datawizard.util.Tools;
import com.ebd.util.io.IOUtils;

import de.prinerix.reporter.helper.ReporterFieldsMeta;
import de.prinerix.reporter.ooupdate.OODocUpdater;

import fr.opensagres.xdocreport.converter.ConverterRegistry;
import fr.opensagres.xdocreport.converter.ConverterTypeTo;
import fr.opensagres.xdocreport.converter.ConverterTypeVia;
import fr.opensagres.xdocreport.converter.IConverter;
import fr.opensagres.xdocreport.converter.Options;
import fr.opensagres.xdocreport.core.XDocReportException;
import fr.opensagres.xdocreport.core.document.DocumentKind;
import fr.opensagres.xdocreport.document.IXDocReport;
import fr.opensagres.xdocreport.document.json.JSONObject;
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry;
import fr.opensagres.xdocreport.template.IContext;
import fr.opensagres.xdocreport.template.TemplateEngineKind;
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata;
import fr.opensagres.xdocreport.template.formatter.NullImageBehaviour;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

public class ReporterPE extends AbstractPostExecuter {
	 
	boolean debug = false;
    /**
     * Names of top-level JSON keys that steer the report; they stay in the data and are walked
     * like any other key.
     */
    static String templatefile =  "templatefile";
    static String outputformat =  "outputformat";
    static String refreshodt =  "refreshodt";
    static String oofficePath =  "oofficepath";

    public String getLabel(Locale l) {
        return "Reporter PostExecuter";
    }
    
	private Properties readConfig(String fileName) throws Exception {
		Properties props = new Properties();
		Tools.loadProperty(props, new FileInputStream(fileName) );
		return props;
	}
	
    /**
     * Prints to standard output and logs a phase-6 message, only while debug is true.
     */
    private void debug(String out) {
		if (this.debug) {
			System.out.println(out);
			this.getLogger().logMessage(getJobNr(), getProfile().getName(),LogSettings.KEY_PHASE6,out,-1, null);
		}
	}
    
    public File execute(File in, List<DataDestinationFieldContainer> mappedData, AbstractResponseUnit unit) throws Exception {

    	// Compress type 1 is accepted only when the call happens before the archive operation.
    	if (unit.getCompressType() == 1) {
            if (!unit.isCallBeforeArchiveOperation()) {
                throw new Exception("not supported by this postexec");
            }
        }
    		{// license test
    			String licenseKey = null;
    			// Resolved against the working directory; a missing or unreadable file sends a
    			// null key to the check.
    			Path filePath = Path.of("./conf/ReporterPE/license.key");
    			if (Files.isReadable(filePath)) {
    				licenseKey = Files.readString(filePath); 	
    			}    	     
    			// PROD and TEST both proceed; only NONE stops the job before any report work.
    			if (LicenseType.NONE.equals(License.isLicensed(licenseKey, this.getLogger(), this.getJobNr()))) {
    				getLogger().logMessage(getJobNr(),"***************************************************************");
    				getLogger().logMessage(getJobNr(),"**\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  **");
    				getLogger().logMessage(getJobNr(),"** Please license ReporterPE for productive use.             **");
    				getLogger().logMessage(getJobNr(),"**   https://www.reporter-vendor.example/data-extensions/\t\t    \t  **");
    				getLogger().logMessage(getJobNr(),"**                  \t\t\t\t\t\t\t\t\t\t  **");
    				getLogger().logMessage(getJobNr(),"***************************************************************");
    				throw new Exception("Please license ReporterPE for productive use. https://www.reporter-vendor.example/data-extensions/");
    			}
    		}
    	return createReport(in);
    }

    // Everything behind the licence check
    File createReport(File in) throws Exception {

    	// Without a templatefile key this empty string reaches new URL, which throws
    	// MalformedURLException, an IOException that is logged and rethrown below.
    	String templatePath = "";
    	File tmpFile = null;
    	String pathToOffice = null;
    	FileOutputStream outFile = null;
    	try {
    		String outFormat = "pdf";
    		boolean refresh = false;
			String myJsonString = Files.readString(in.toPath());
    		

			Map jsonMap = new JSONObject(myJsonString);
			debug("myJsonString :" + myJsonString);

    		// The control values are cast to String, so a non-string value fails with
    		// ClassCastException.
    		if (jsonMap.containsKey(templatefile)) {
    			templatePath = (String)jsonMap.get(templatefile);
    		}
    		if (jsonMap.containsKey(outputformat)) {
    			outFormat = (String)jsonMap.get(outputformat);
    		}
    		if (jsonMap.containsKey(oofficePath)) {
    			pathToOffice = (String)jsonMap.get(oofficePath);
    		}
    		if (jsonMap.containsKey(refreshodt)) {
    			// Only the string "true", in any case, turns refreshing on.
    			refresh = "true".equalsIgnoreCase((String)jsonMap.get(refreshodt));
    		}

			URL template = new URL(templatePath);
			InputStream templateInStream = template.openStream();
			IXDocReport report = XDocReportRegistry.getRegistry().loadReport(templateInStream, TemplateEngineKind.Freemarker);

			IContext context = report.createContext();

			// Register field metadata from the JSON structure
			FieldsMetadata metadata = new ReporterFieldsMeta(TemplateEngineKind.Freemarker.name());
			// Metadata must be attached and filled before putMap, because the walk replaces image
			// entries in jsonMap with providers that the context then receives.
			report.setFieldsMetadata(metadata);
			metadata.setBehaviour(NullImageBehaviour.RemoveImageTemplate);
			JsonWalker.handleValue(jsonMap, "", metadata, false);
			context.putMap(jsonMap);

			ConverterTypeTo convertType = null;
			// Any other format, for example odt, skips conversion and writes the filled template
			// in its own format.
			switch (outFormat) {
			case "pdf":
				convertType = ConverterTypeTo.PDF;
				break;
			case "xhtml":
				convertType = ConverterTypeTo.XHTML;
				break;

			default:
				convertType = null;
				break;
			}
			if (convertType != null) {
				// Conversion needs a template whose URL path ends in odt, e.g. report.odt;
				// report.docx throws here.
				if (!FilenameUtils.getExtension(template.getPath()).endsWith("odt")) {
					throw new IOException("Template must be an odt file");
				}
				Options options = Options.getTo(convertType).via(ConverterTypeVia.ODFDOM);
				if (refresh) {
					// refresh the document through OpenOffice, then convert it
					if (pathToOffice==null || pathToOffice.isBlank()) {
						throw new IOException("Value for " +oofficePath+ " must be set");
					}
					
					// The filled document goes to a temp file so it can be refreshed in place and
					// then converted from there into the input file.
					tmpFile = File.createTempFile("reporterRefresh", ".odt",  Tools.getBasicTempDirectory());
					// Write the report first, then refresh it
					outFile = new FileOutputStream(tmpFile);
					report.process(context, outFile);

					OODocUpdater.refreshDokument(tmpFile.toURI().toASCIIString(), pathToOffice);

					Options convOptions = Options.getFrom(DocumentKind.ODT).to(convertType);
					IConverter converter = ConverterRegistry.getRegistry().getConverter(convOptions);

					outFile = new FileOutputStream(in);
					try (FileInputStream tmpInStream = new FileInputStream(tmpFile)) {
						converter.convert(tmpInStream, outFile, options);
					}
				} else {
					outFile = new FileOutputStream(in);
					report.convert(context, options, outFile );
				}
			} else {
				// if no conversion is needed
				if (refresh) {
					// refresh the document through OpenOffice
					if (pathToOffice==null || pathToOffice.isBlank()) {
						throw new IOException("Value for " +oofficePath+ " must be set");
					}

					tmpFile = File.createTempFile("reporterRefresh", ".odt",  Tools.getBasicTempDirectory());
					// Write the report first, then refresh it
					outFile = new FileOutputStream(in);
					report.process(context, outFile);

					OODocUpdater.refreshDokument(in.toURI().toASCIIString(), pathToOffice);
					
				} else {
					outFile = new FileOutputStream(in);					
					report.process(context, outFile);
				}
			}
		} catch (IOException e) {
			// Only IOException and XDocReportException are logged here; others, such as the
			// RuntimeException from image loading, pass up unlogged.
			getLogger().logError(getJobNr(), getProfile().getName(), e, -1);
			System.out.println(e.getMessage());
			throw e;
		} catch (XDocReportException e) {
		    getLogger().logError(getJobNr(), getProfile().getName(), e, -1);
			throw e;
		} finally {
			// Runs on every path. It closes the output stream held in outFile and hands the temp
			// file to IOUtils.deleteFile; that file is null when no refresh ran.
			if (outFile != null) {
				outFile.close();
			}
    		IOUtils.deleteFile(tmpFile);
		}
    	
    	// Returns the input file, which now holds the generated report.
    	return in;
    }
}
