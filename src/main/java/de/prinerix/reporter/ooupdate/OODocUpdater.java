/*
 * Starts a private headless LibreOffice on a free loopback port with a throwaway user profile,
 * connects to it over UNO, updates every index of the document at the given URL, refreshes its
 * text fields and stores it back to the same URL. The document is closed even when updating fails.
 * The outer finally always waits for or kills the office process and deletes the temporary
 * profile, including when connecting fails.
 */
package de.prinerix.reporter.ooupdate;

import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.container.XIndexAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XRefreshable;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

// Refreshes a document through a LibreOffice of its own: indexes (tables of contents) and fields are updated, then stored in place
public class OODocUpdater {

    /**
     * documentUrl must be a URL that loadComponentFromURL accepts, such as a file: URL, and
     * officePath is the folder that holds the soffice executable.
     */
    public static void refreshDokument(String documentUrl, String officePath) throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once so that soffice
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String connection = "socket,host=" + InetAddress.getLoopbackAddress().getHostAddress() + ",port=" + port + ";urp;";
        // A profile of its own keeps this office apart from any other office that uses the default
        // user profile.
        Path profile = Files.createTempDirectory("reporterOffice");
        Process office = new ProcessBuilder(new File(officePath, "soffice").getPath(), "--headless", "--invisible",
                "--norestore", "--nologo", "--nodefault", "-env:UserInstallation=" + profile.toUri(), "--accept=" + connection)
                .inheritIO().start();
        try {
            Object initial = null;
            // Retries every 100 ms. The NoConnectException is rethrown as soon as the process has
            // exited, or once the attempt with tries = 601 fails, after about 601 sleeps, roughly
            // 60 s.
            for (int tries = 0; initial == null; tries++) {
                try {
                    initial = UnoUrlResolver.create(Bootstrap.createInitialComponentContext(null))
                            .resolve("uno:" + connection + "StarOffice.ComponentContext");
                } catch (NoConnectException e) {
                    if (tries > 600 || !office.isAlive()) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            XComponentContext context = UnoRuntime.queryInterface(XComponentContext.class, initial);
            XDesktop desktop = UnoRuntime.queryInterface(XDesktop.class,
                    context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context));
            PropertyValue hidden = new PropertyValue();
            hidden.Name = "Hidden";
            hidden.Value = Boolean.TRUE;
            // "_blank" opens the document in a new frame, and Hidden keeps that frame without a
            // window.
            XComponent document = UnoRuntime.queryInterface(XComponentLoader.class, desktop)
                    .loadComponentFromURL(documentUrl, "_blank", 0, new PropertyValue[] { hidden });
            try {
                XIndexAccess indexes = UnoRuntime.queryInterface(XDocumentIndexesSupplier.class, document).getDocumentIndexes();
                // Each index is rebuilt, so entries such as a table of contents reflect the
                // content as it is now.
                for (int i = 0; i < indexes.getCount(); i++) {
                    UnoRuntime.queryInterface(XDocumentIndex.class, indexes.getByIndex(i)).update();
                }
                UnoRuntime.queryInterface(XRefreshable.class,
                        UnoRuntime.queryInterface(XTextFieldsSupplier.class, document).getTextFields()).refresh();
                // store() writes back to the URL the document was loaded from.
                UnoRuntime.queryInterface(XStorable.class, document).store();
            } finally {
                // close(true) runs even when an update or the store throws, so the office does not
                // keep the document open.
                UnoRuntime.queryInterface(XCloseable.class, document).close(true);
            }
            // The office may drop the bridge before answering terminate, which is why
            // DisposedException is ignored.
            try {
                desktop.terminate();
            } catch (DisposedException e) {
                // the office ended before it answered
            }
        } finally {
            // After a normal terminate the process exits within the 30 s. If connecting failed and
            // the office still runs, it is killed after that wait.
            if (!office.waitFor(30, TimeUnit.SECONDS)) {
                office.destroyForcibly().waitFor();
            }
            // Runs only after the process is gone, so the profile is no longer in use when it is
            // deleted.
            FileUtils.deleteQuietly(profile.toFile());
        }
    }
}
