/*
 * Shows the list of downloadable forms fetched from the server and lets the user either open a
 * form already saved in the public Downloads folder or confirm and download it there. onCreate
 * binds the views, installs the refresh listener and the adapter, and only then requests the list.
 * Tapping an item leads to one of two paths: it opens the existing file, or it goes through the
 * confirm dialog, then checkPermissions, then downloadFile (either directly or after
 * onRequestPermissionsResult). The fileToDownload field carries the chosen item across the
 * asynchronous permission prompt, and the call field holds the running download so a new download
 * or onDestroy can cancel it.
 */
package it.talnolia.mobile.n21.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.ModulisticaAdapter;
import it.talnolia.mobile.n21.dao.Modulo;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.SaveOnDiskManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModulisticaActivity extends NavBaseActivity {

    /**
     * Request code that ties requestPermissions to onRequestPermissionsResult; results arriving
     * with any other code are ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 39;
    private RecyclerView modulisticaRecyclerView;
    private ModulisticaAdapter modulisticaAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noFilesTextView;

    /**
     * Item confirmed by the user and waiting for the permission result; it is reset to null as
     * soon as its download gets a response or fails.
     */
    private Modulo fileToDownload;
    /**
     * Only the file download call is kept in a field; the list request in getFilesFromServer is a
     * local variable and is never cancelled.
     */
    private Call<ResponseBody> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated into the inherited container first, because bindViews can only
        // find these views once they are attached.
        getLayoutInflater().inflate(R.layout.activity_modulistica, container);

        bindViews();

        setBack();
        headerTitle.setText(getString(R.string.modulistica));

        setListeners();

        // Must run before getFilesFromServer, since the list callback calls submitList on
        // modulisticaAdapter, which would still be null otherwise.
        setRecyclerView();

        getFilesFromServer();
    }

    private void setListeners() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because getFilesFromServer shows its own
                // progress HUD while the list reloads.
                swipeRefreshLayout.setRefreshing(false);
                getFilesFromServer();
            }
        });
    }

    private void bindViews() {

        modulisticaRecyclerView = findViewById(R.id.modulisticaRecyclerView);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        noFilesTextView = findViewById(R.id.noModulisticaTextView);
    }

    /*
    *
    *   Servizio per ottenere la lista dei files con modulistica
    * */
    private void getFilesFromServer() {

        showProgressHud();
        // A new service proxy is created from the shared Retrofit instance on every refresh.
        NetworkInterface service = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);

        Call<List<Modulo>> call = service.getModulistica();
        call.enqueue(new Callback<List<Modulo>>() {
            @Override
            public void onResponse(@NonNull Call<List<Modulo>> call, @NonNull Response<List<Modulo>> response) {

                // Se l'activity non esiste piu non fare le chiamate
                if (isDestroyed() || isFinishing())
                    return;
                // The HUD is dismissed before the success check, so it is hidden on both the
                // success and the error branch.
                dismissProgressHud();

                if (response.isSuccessful()) {

                    //aggiorna l'elenco in recyclerview
                    modulisticaAdapter.submitList(response.body());
                    // The empty-state text is shown for a null body or an empty list, for example
                    // after the server returns []; INVISIBLE keeps its layout space.
                    noFilesTextView.setVisibility(response.body() == null || response.body().isEmpty() ? View.VISIBLE : View.INVISIBLE);
                } else
                    showResponseError(response, null);
            }

            @Override
            public void onFailure(@NonNull Call<List<Modulo>> call, @NonNull Throwable t) {

                // Se l'activity non esiste piu non fare le chiamate
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                showResponseFailure(null);
            }
        });
    }

    private void setRecyclerView() {

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getBaseContext(), LinearLayoutManager.VERTICAL);

        modulisticaRecyclerView.addItemDecoration(dividerItemDecoration);

        modulisticaAdapter = new ModulisticaAdapter(new ModulisticaAdapter.ModuliListeners() {
            @Override
            public void downloadModulo(Modulo modulo) {

                // A non-null Uri means a file with this name already exists in Downloads, so it is
                // opened without a network call; null leads to the download confirmation.
                Uri file = SaveOnDiskManager.fileExistsInExternalMemory(Environment.DIRECTORY_DOWNLOADS, modulo.getFileNameWithExtension());

                if (file != null) {
                    // file already downloaded, open it
                    apriDocumento(file);
                } else {
                    // Confirm dialog for download file
                    showConfirmDialog(getString(R.string.download_file),
                            getString(R.string.confirm_download_file_msg, modulo.getFilename()),
                            getString(R.string.si),
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Stored in a field because, on Android 6 to 9, the download
                                    // may only start later from onRequestPermissionsResult.
                                    fileToDownload = modulo;

                                    // Check permissions
                                    checkPermissions();
                                }
                            },
                            null
                    );
                }

            }

            @Override
            public void mostraDescrizioneModulo(Modulo modulo) {
                //mostra la descrizione
                showInfoDialog(getString(R.string.descrizione),
                        modulo.getDescription(),
                        getString(R.string.ok), null);
            }
        });

        modulisticaRecyclerView.setAdapter(modulisticaAdapter);
    }

    private void checkPermissions() {

        // The runtime WRITE_EXTERNAL_STORAGE check applies only to API levels 23 to 28; on API 22
        // or lower, and on 29 or higher, the else branch downloads at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The result arrives later through onRequestPermissionsResult, so no download
                // starts on this path.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                // Permission already granted, just download the file
                downloadFile(fileToDownload);
            }
        } else {
            // No runtime storage permission is requested below Android 6 (M) or from Android 10 (Q), just download the file
            downloadFile(fileToDownload);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // If the user denies permission, nothing is downloaded and fileToDownload
                    // keeps its value until the next confirmed tap replaces it.
                    if (fileToDownload != null)
                        downloadFile(fileToDownload);

                }
                // Any other request code matches no case and is handled nowhere in this method.
                return;
            }
        }
    }

    private void downloadFile(final Modulo item) {

        // Se c'è una richiesta precedente già eseguita, cancellala
        if (call != null && call.isExecuted())
            call.cancel();

        // The new call replaces the field, so a later download or onDestroy can cancel only the
        // most recent request; the listener reports progress as a percentage.
        call = NetworkManager.getInstance().getDownloadRetrofit(new NetworkManager.OnAttachmentDownloadListener() {
            @Override
            public void onAttachmentDownloadUpdate(final int percent) {

                // Progress is posted through runOnUiThread so that the HUD percentage is updated
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressHudConPercentuale("Download file", percent);
                    }
                });
            }

            @Override
            public void onAttachmentDownloadedFinished() {
            }

            @Override
            public void onAttachmentDownloadedSuccess() {
            }

            @Override
            public void onAttachmentDownloadedError() {
            }
        }).create(NetworkInterface.class).downloadFile(item.getAwsurl());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                // An activity that has been destroyed or is finishing must not show dialogs, so
                // the response is dropped.
                if (isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();
                // Cleared before the success check, so after an HTTP error the user must tap the
                // item again to retry.
                fileToDownload = null;


                // The body stream is saved asynchronously under getFileNameWithExtension, the same
                // name downloadModulo checks, so the next tap on this item opens the file instead
                // of downloading it again.
                if (response.isSuccessful()) {

                    // call async of saveFileExternalMemory
                    SaveOnDiskManager.saveFileExternalMemoryAsync(response.body().byteStream(), Environment.DIRECTORY_DOWNLOADS,
                            item.getFileNameWithExtension(), new SaveOnDiskManager.ExternalStorageListener() {
                                @Override
                                public void onSaveSucceed(final Uri fileUri) {

                                    // Before Android 10 the saved file is also registered with the
                                    // system DownloadManager, using the size of the file now on
                                    // disk.
                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                                        // Add to the system download list only below Android 10 (Q)
                                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                        // Arguments in order: title from the last path segment,
                                        // description "file", media-scannable true, MIME type from
                                        // the Uri, absolute path, byte length, and no
                                        // notification.
                                        downloadManager.addCompletedDownload(fileUri.getLastPathSegment(), "file",
                                                true, Utils.getMimeTypeForUri(fileUri),
                                                fileUri.getPath(), SaveOnDiskManager.getFileExternalMemory(Environment.DIRECTORY_DOWNLOADS, item.getFileNameWithExtension()).length(), false);
                                    }

                                    // Show alert dialog of success download/save
                                    showConfirmDialog(getString(R.string.download_file),
                                            getString(R.string.download_file_msg, item.getFilename()),
                                            getString(R.string.vedi),
                                            getString(R.string.chiudi),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    apriDocumento(fileUri);
                                                }
                                            },
                                            null
                                    );
                                }

                                @Override
                                public void onSaveFailed() {
                                    // A failed save only shows a warning; the next tap on the item
                                    // again offers the download, since no file was found.
                                    showInfoDialog(getString(R.string.warning), getString(R.string.errore_salvataggio_file),
                                            getString(R.string.chiudi), null);
                                }
                            });
                } else {
                    dismissProgressHud();
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                if (isDestroyed() || isFinishing())
                    return;

                // A cancelled call also ends up here, for example when a newer download cancels
                // the old one; the isCanceled check then prevents a failure alert for it.
                dismissProgressHud();
                fileToDownload = null;

                //Impedisce di mostrare un alert di fallimento, nel caso in cui la request sia stata cancellata
                if (!call.isCanceled())
                    showResponseFailure(null);
            }
        });
    }

    /**
     * Only an executed download call that has not yet been cancelled is cancelled here; the list
     * request finishes on its own and is stopped by the isDestroyed guard in its callback.
     */
    @Override
    protected void onDestroy() {
        // Se la request non è finita, cancella
        if (call != null && call.isExecuted() && !call.isCanceled())
            call.cancel();

        // Stacca l'adapter dalla RecyclerView
        modulisticaRecyclerView.setAdapter(null);

        // The base class is destroyed only after the pending download is cancelled and the adapter
        // is detached.
        super.onDestroy();
    }
}
