package it.talnolia.mobile.n21.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ModulisticaActivity;
import it.talnolia.mobile.n21.activities.MyFilesActivity;

/** J34 forms (Modulistica) and J35 my digital files: downloaded into Downloads, then opened. */
public class FormsAndFilesTest extends ContentTestCase {

    @Test
    public void downloadsAFormAndOpensIt() throws Exception {
        DownloadsProvider downloads = DownloadsProvider.install();
        loginAnna();
        ModulisticaActivity screen = open(ModulisticaActivity.class);
        RecyclerView list = screen.findViewById(R.id.modulisticaRecyclerView);
        assertEquals(Arrays.asList("Modulo privacy", "01/06/2024"), rowsOnce(list, 1));

        row(list, 0).findViewById(R.id.downloadImg).performClick();
        assertTrue(message(alert()).contains("Vuoi scaricare il file Modulo privacy?"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(message(alert()).contains("Il file Modulo privacy è stato scaricato."));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> visibleTexts(d.getWindow().getDecorView()).containsAll(Arrays.asList("Download file", "100%"))));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Uri saved = viewed();
        assertArrayEquals("%PDF-1.4 modulo privacy".getBytes(StandardCharsets.UTF_8), downloads.bytes(saved));
        row(list, 0).findViewById(R.id.downloadImg).performClick();
        assertEquals(saved, viewed());
    }

    @Test
    public void downloadsMyFileAndOpensIt() throws Exception {
        DownloadsProvider downloads = DownloadsProvider.install();
        loginAnna();
        MyFilesActivity screen = open(MyFilesActivity.class);
        RecyclerView list = screen.findViewById(R.id.filesRecyclerView);
        assertEquals(Arrays.asList("Guida", "Manuale 1 MB"), rowsOnce(list, 1));

        row(list, 0).performClick();
        assertTrue(message(alert()).contains("Vuoi scaricare il file Guida?"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(message(alert()).contains("Il file Guida è stato scaricato."));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Uri saved = viewed();
        assertArrayEquals("%PDF-1.4 guida".getBytes(StandardCharsets.UTF_8), downloads.bytes(saved));
        ImageView icon = row(list, 0).findViewById(R.id.downloadSeeImg);
        assertEquals(R.drawable.see_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        row(list, 0).performClick();
        assertEquals(saved, viewed());
    }

    /** The document the app asked to view. */
    private static Uri viewed() {
        idle();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
    }
}
