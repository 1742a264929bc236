/*
 * Checks the forms screen and the personal files screen, which download a document into the
 * Downloads collection and then open it. Both flows go through the same steps: tap a row, confirm
 * the download dialog, see the success dialog, and get a view intent for the saved content URI.
 * Tapping the row again must open the same URI. DownloadsProvider stands in for MediaStore, so the
 * saved bytes, the entry count and the closing of cursors can be checked. Two further tests call
 * SaveOnDiskManager directly: one with a failing stream, one with a listener that has no other
 * reference.
 */
package it.talnolia.mobile.n21.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ModulisticaActivity;
import it.talnolia.mobile.n21.activities.MyFilesActivity;
import it.talnolia.mobile.n21.utils.SaveOnDiskManager;

/** J34 forms (Modulistica) and J35 my digital files: downloaded into Downloads, then opened. */
public class FormsAndFilesTest extends ContentTestCase {

    @Test
    public void downloadsAFormAndOpensIt() throws Exception {
        // Installed before the app starts, so every insert, update, query and delete under the
        // MediaStore authority reaches this provider, and external storage reports itself as
        // mounted.
        DownloadsProvider downloads = DownloadsProvider.install();
        loginAnna();
        ModulisticaActivity screen = open(ModulisticaActivity.class);
        RecyclerView list = screen.findViewById(R.id.modulisticaRecyclerView);
        // rowsOnce waits until the adapter holds exactly one item, then returns the texts on
        // screen: the form title followed by its date.
        assertEquals(Arrays.asList("Modulo privacy", "01/06/2024"), rowsOnce(list, 1));

        // The tap first shows a confirmation dialog; the positive button starts the download,
        // after which a success dialog replaces it.
        row(list, 0).findViewById(R.id.downloadImg).performClick();
        assertTrue(message(alert()).contains("Vuoi scaricare il file Modulo privacy?"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(message(alert()).contains("Il file Modulo privacy è stato scaricato."));
        // Another shown dialog must carry the progress title at 100%, so the progress reached
        // completion before the success message.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> visibleTexts(d.getWindow().getDecorView()).containsAll(Arrays.asList("Download file", "100%"))));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Uri saved = viewed();
        // bytes() reads the provider's cache file named after the URI's id, so this compares
        // exactly what the app wrote through openOutputStream.
        assertArrayEquals("%PDF-1.4 modulo privacy".getBytes(StandardCharsets.UTF_8), downloads.bytes(saved));
        row(list, 0).findViewById(R.id.downloadImg).performClick();
        // The second tap must open the same URI. The provider's query matches by display name and
        // only for entries whose IS_PENDING is 0, so the app found the finished download.
        assertEquals(saved, viewed());
        // Every cursor the provider returned during both taps must have been closed by the app.
        assertTrue(downloads.cursorsClosed());
        // Taps on a row being changed (no adapter position) do nothing.
        unplacedRow(list, 0).findViewById(R.id.downloadImg).performClick();
        // Same check for the description icon: no position, no action.
        unplacedRow(list, 0).findViewById(R.id.seeDescriptioneeImg).performClick();
    }

    @Test
    public void downloadsMyFileAndOpensIt() throws Exception {
        DownloadsProvider downloads = DownloadsProvider.install();
        loginAnna();
        MyFilesActivity screen = open(MyFilesActivity.class);
        RecyclerView list = screen.findViewById(R.id.filesRecyclerView);
        assertEquals(Arrays.asList("Guida", "Manuale 1 MB"), rowsOnce(list, 1));

        // In the files list the whole row is the tap target, not a separate icon.
        row(list, 0).performClick();
        assertTrue(message(alert()).contains("Vuoi scaricare il file Guida?"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(message(alert()).contains("Il file Guida è stato scaricato."));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Uri saved = viewed();
        assertArrayEquals("%PDF-1.4 guida".getBytes(StandardCharsets.UTF_8), downloads.bytes(saved));
        ImageView icon = row(list, 0).findViewById(R.id.downloadSeeImg);
        // After the download the row's icon comes from the see_icon resource, marking the file as
        // already saved.
        assertEquals(R.drawable.see_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        row(list, 0).performClick();
        assertEquals(saved, viewed());
        unplacedRow(list, 0).performClick();
    }

    @Test
    public void aDownloadBrokenOffLeavesNoEntryInDownloads() {
        // The stream throws on its first read, so the save fails right after the provider has
        // received any insert.
        DownloadsProvider downloads = DownloadsProvider.install();
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        assertNull(SaveOnDiskManager.saveToExternalMemory(Environment.DIRECTORY_DOWNLOADS, "guida.pdf", broken));
        // delete() empties a row instead of removing it, and entries() counts only non-empty rows,
        // so 0 means any inserted entry was deleted again.
        assertEquals(0, downloads.entries());
    }

    @Test
    public void aSavedDownloadIsReportedEvenIfMemoryIsReclaimedMeanwhile() {
        DownloadsProvider.install();
        // A one-element array lets the anonymous listener hand the URI back to the test body.
        Uri[] saved = new Uri[1];
        SaveOnDiskManager.saveFileExternalMemoryAsync(new ByteArrayInputStream(new byte[]{1}), Environment.DIRECTORY_DOWNLOADS, "guida.pdf", new SaveOnDiskManager.ExternalStorageListener() {
            @Override
            public void onSaveSucceed(Uri uri) {
                saved[0] = uri;
            }

            @Override
            public void onSaveFailed() {
            }
        });
        // The listener is referenced only by the call, so a collection before waiting checks that
        // success is still reported if weak holders were cleared.
        System.gc();
        waitUntil(() -> saved[0] != null);
    }

    /** The document the app asked to view. */
    private static Uri viewed() {
        // Runs pending main-thread work so the view intent has been issued before it is read.
        idle();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
    }
}
