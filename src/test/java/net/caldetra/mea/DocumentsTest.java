/*
 * Drives the app through an exhibitor's document: the keynote slides of exhibitor 1012 are opened
 * from its details, downloaded into the app's document cache, shown, and handed to a PDF viewer
 * through a content URI. A second opening must be served from that cache with the server stopped,
 * and a download that fails must leave no file behind. Each test enters convention 101 through
 * loginAndEnter first. The screen waits come from ExhibitorsTest.waitForScreen, so the views that
 * the tests read afterwards already exist. cachedFile ties the tests to the file name that the app
 * derives from the document's address.
 */
package net.caldetra.mea;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.fragments.CachedPdfFragment;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A document is downloaded once into the cache, shown and shared; the cache and a failed download. */
public class DocumentsTest extends ConventionTestBase {
    @Test
    public void documentOfAnExhibitorIsDownloadedShownAndShared() throws Exception {
        loginAndEnter();
        CachedPdfFragment pdf = openKeynote();
        waitForPdfShown(pdf);
        File cached = cachedFile();
        // ISO-8859-1 turns each byte into exactly one char, so binary content cannot break the
        // check that the file starts with the "%PDF" header.
        assertTrue(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // a PDF reader on the device takes the shared file
        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.ViewActivity");
        // Gives the share an activity to resolve to: one that is registered with a VIEW filter for
        // application/pdf.
        ShadowPackageManager packageManager = shadowOf(mController.get().getPackageManager());
        packageManager.addActivityIfNotPresent(reader);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        packageManager.addIntentFilterForActivity(reader, filter);
        mController.get().findViewById(R.id.titleBarRightImage).performClick();
        // The intent that the title bar's right button started, read from the activity's shadow.
        Intent shared = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shared.getAction());
        assertEquals("application/pdf", shared.getType());
        // The data is a content URI from the app's own provider authority, not a raw file path.
        assertEquals("net.caldetra.mea.provider", shared.getData().getAuthority());
        // Bitmask test: the flag may be set together with others.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** A document opened before is shown from the cache: the second time the server is not needed. */
    @Test
    public void secondOpenShowsTheCachedFileWithoutTheServer() throws Exception {
        loginAndEnter();
        waitForPdfShown(openKeynote());
        // The modification time of the first download, kept so the second opening can prove the
        // file was not written again.
        long downloaded = cachedFile().lastModified();
        mController.get().onBackPressed();
        ExhibitorsTest.waitForScreen(ExhibitorDetailsFragment.class);

        // From here on, any request to the server fails.
        BackendStandIn.stop();
        CachedPdfFragment again = openKeynoteFromDetails();
        waitForPdfShown(again);
        // An unchanged timestamp together with no toast below means the second opening read the
        // cached file and showed no error.
        assertEquals(downloaded, cachedFile().lastModified());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /** Without the server the download fails: the message, back to the exhibitor, nothing left in the cache. */
    @Test
    public void failedDownloadTellsTheUserAndCachesNothing() throws Exception {
        loginAndEnter();
        // Opens exhibitor 1012 directly, without going through the list.
        ViewController.getInstance().changeFragment(new ExhibitorDetailsFragment(1012L), true, true);
        ExhibitorsTest.waitForScreen(ExhibitorDetailsFragment.class);
        // The server is stopped before the first download, so there is no cached copy to fall back
        // on.
        BackendStandIn.stop();
        tapKeynote();
        waitFor("the download error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until any toast appears; the next assertion checks that it is the download
                // error.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(mController.get().getString(R.string.errDlDoc), ShadowToast.getTextOfLatestToast());
        ExhibitorsTest.waitForScreen(ExhibitorDetailsFragment.class);
        // A failed download must not leave a partial file that a later opening would treat as
        // cached.
        assertFalse(cachedFile().exists());
    }

    /** The details of Nordlicht Energy (1012), then its document, the keynote slides (1102). */
    private CachedPdfFragment openKeynote() {
        ViewController.getInstance().changeFragment(new ExhibitorDetailsFragment(1012L), true, true);
        ExhibitorsTest.waitForScreen(ExhibitorDetailsFragment.class);
        return openKeynoteFromDetails();
    }

    /**
     * Used on its own by the second-open test, where the back press has already returned to the
     * details.
     */
    private CachedPdfFragment openKeynoteFromDetails() {
        tapKeynote();
        ExhibitorsTest.waitForScreen(CachedPdfFragment.class);
        return currentFragment(CachedPdfFragment.class);
    }

    /** A tap on the only document of the exhibitor shown. */
    private static void tapKeynote() {
        ViewGroup documents = (ViewGroup) currentFragment(ExhibitorDetailsFragment.class).getView().findViewById(R.id.exhibitorDocumentsContainer);
        // Asserts a single document row, so index 0 is known to be the keynote.
        assertEquals(1, documents.getChildCount());
        documents.getChildAt(0).performClick();
    }

    private static void waitForPdfShown(final CachedPdfFragment pdf) {
        waitFor("the PDF shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Shown means the PDF view is visible and the loading circle is fully gone, not
                // just hidden.
                return pdf.getView().findViewById(R.id.pdfView).getVisibility() == View.VISIBLE
                        && pdf.getView().findViewById(R.id.loadingProgressCircle).getVisibility() == View.GONE;
            }
        });
    }

    /** Where the app keeps the document: named by the hash of its address as the offline data gives it. */
    private static File cachedFile() {
        // The address comes from document 1102 in the local database, exactly as the app stores
        // it.
        String url = DatabaseController.getDaoSession().getDocumentDao().load(1102L).getDocument_file();
        assertTrue(url, url.endsWith("/conference/api/documents/keynote-101.pdf"));
        // String.hashCode can be negative, so a name may start with a minus sign; the string "a",
        // for example, hashes to 97 and would give CachedDocuments/97.pdf.
        return new File(AppSettings.rootDir, "CachedDocuments/" + url.hashCode() + ".pdf");
    }
}
