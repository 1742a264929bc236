/*
 * Lists the digital files sent to the logged-in user and downloads a chosen one into the public
 * Downloads folder. onCreate wires the views, builds FileAdapter and fetches the list, and pulling
 * to refresh fetches it again. Tapping a row opens the file if it already exists in Downloads;
 * otherwise it asks for confirmation, keeps the item in fileToDownload and goes through
 * checkPermissions, which downloads at once or waits for onRequestPermissionsResult. downloadFile
 * shows a percentage HUD, writes the response to disk and then offers to open the saved file.
 */
package it.talnolia.mobile.n21.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.BaseRicyclerViewListener;
import it.talnolia.mobile.n21.adapters.FileAdapter;
import it.talnolia.mobile.n21.dao.Digitalcontent;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.SaveOnDiskManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Prende e mostra la lista dei file inviati all'utente.
 * Puo' scaricare un file dal server in locale e salvarlo in Download della memoria esterna.
 */
public class MyFilesActivity extends NavBaseActivity {

    //request code
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 34;

    //views
    private RecyclerView filesRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noFilesTextView;

    //vars
    private FileAdapter fileAdapter;
    /**
     * Holds only the current download call, so downloadFile and onDestroy can cancel it; the
     * file-list request is not kept here.
     */
    private Call<ResponseBody> call;
    /**
     * Set when the user confirms a download, consumed by checkPermissions or by the permission
     * result, and cleared when the download call returns or fails.
     */
    private Digitalcontent fileToDownload; //usato come variabile temporanea per contenere il file da scaricare

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the inherited container instead of replacing the content
        // view.
        getLayoutInflater().inflate(R.layout.activity_my_files, container);

        bindViews();
        setBack();
        headerTitle.setText(getString(R.string.contenuti_digitali));
        setListeners();
        setRecyclerView();
        // The first fetch runs immediately; its HUD covers the empty list until a response
        // arrives.
        getFilesFromServer();
    }


    @Override
    protected void onDestroy() {
        //cancello eventuali chiamate alla rete
        if (call != null && call.isExecuted() && !call.isCanceled()) {
            // Only a call that has started and is not yet cancelled is cancelled; its callbacks
            // then see the activity destroying and return early.
            call.cancel();
        }

        // Clearing the listener and the adapter stops row clicks from reaching this activity once
        // it is destroyed.
        fileAdapter.setListener(null);
        filesRecyclerView.setAdapter(null);
        super.onDestroy();
    }

    //region INITIALIZATION

    /**
     * Inizalizzo la recyclerView e 'FileAdapter'
     */
    private void setRecyclerView() {
        //setto il divider
        filesRecyclerView.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));

        //setto l'adapter alla recycler view
        fileAdapter = new FileAdapter(new BaseRicyclerViewListener<Digitalcontent>() {
            @Override
            public void onRowClick(final Digitalcontent item, int position) {
                //controllo se il file non e' gia' in locale
                Uri fileUri = SaveOnDiskManager.fileExistsInExternalMemory(Environment.DIRECTORY_DOWNLOADS, item.getFileNameWithExtension());
                if (fileUri != null) {
                    //apro direttamente il documento
                    apriDocumento(fileUri);
                } else {

                    //mostro messaggio se si vuole scaricare il documento
                    showConfirmDialog(getString(R.string.download_file), getString(R.string.confirm_download_file_msg, item.getTitolo()), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The item is kept in the field because the permission result arrives
                            // in a separate callback that cannot see it.
                            fileToDownload = item;
                            checkPermissions();
                        }
                    }, null);
                }
            }
        });
        filesRecyclerView.setAdapter(fileAdapter);
    }

    private void setListeners() {
        //setto listener layout swiperefresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; progress is shown by the HUD of
                // getFilesFromServer instead.
                swipeRefreshLayout.setRefreshing(false);
                getFilesFromServer();
            }
        });
    }


    private void bindViews() {
        filesRecyclerView = findViewById(R.id.filesRecyclerView);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        noFilesTextView = findViewById(R.id.noFilesTextView);
    }

    //endregion

    //region PERMISSIONS

    /**
     * Controllo che il permesso per scrivere in locale sia stato dato
     * <p>
     * In questa activity ho dei permessi da controllare
     */
    private void checkPermissions() {
        // Both bounds matter: on API 28 without the grant the prompt appears and the download
        // waits, while on API 30 the check is skipped and the download starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MyFilesActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {       //api < 23, api > 29 oppure il permesso e' gia abilitato
            downloadFile(fileToDownload);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // A denial, an empty result from an interrupted request, or a cleared
                // fileToDownload ends here without any message; after a denial fileToDownload
                // stays set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && fileToDownload != null) {
                    downloadFile(fileToDownload);
                }
                return;
            }
        }
    }
    //endregion

    /**
     * Scarica il file da Server e lo salva in locale, poi permette all'utente di aprirlo
     * @param item
     */
    private void downloadFile(final Digitalcontent item) {
        // A previous started download is cancelled first, so only one call lives in the field; its
        // onFailure sees isCanceled and shows no error.
        if (call != null && call.isExecuted()) call.cancel();
        //uso il loader x la %
        call = NetworkManager.getInstance().getDownloadRetrofit(new NetworkManager.OnAttachmentDownloadListener() {
            @Override
            public void onAttachmentDownloadedSuccess() {

            }

            @Override
            public void onAttachmentDownloadedError() {

            }

            @Override
            public void onAttachmentDownloadedFinished() {

            }

            @Override
            public void onAttachmentDownloadUpdate(final int percent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressHudConPercentuale("Download file", percent);
                    }
                });
            }
        }).create(NetworkInterface.class).downloadFile(item.getUrl());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                //if activity is destroying return
                if (isDestroyed() || isFinishing()) return;
                // The HUD is dismissed and fileToDownload cleared on every response, successful or
                // not.
                dismissProgressHud();
                fileToDownload = null;

                // Saving is asynchronous: the body stream is written to Downloads under the item's
                // file name, and the listener reports the saved Uri or a failure.
                if (response.isSuccessful()) {
                    //Metto il file in download della memoria esterna
                    SaveOnDiskManager.saveFileExternalMemoryAsync(response.body().byteStream(), Environment.DIRECTORY_DOWNLOADS, item.getFileNameWithExtension(), new SaveOnDiskManager.ExternalStorageListener() {
                        @Override
                        public void onSaveSucceed(final Uri savedFileUri) {
                            //setto che il file e' stato scaricato
                            fileAdapter.updateItem(item);
                            // Below API 29 the saved file is also registered with DownloadManager,
                            // with its length on disk as the size and no notification.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                manager.addCompletedDownload(savedFileUri.getLastPathSegment(), "file", true, Utils.getMimeTypeForUri(savedFileUri), savedFileUri.getPath(), SaveOnDiskManager.getFileExternalMemory(Environment.DIRECTORY_DOWNLOADS, item.getFileNameWithExtension()).length(), false);
                            }
                            showConfirmDialog(getString(R.string.download_file), getString(R.string.download_file_msg, item.getTitolo()), getString(R.string.vedi), getString(R.string.chiudi), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    apriDocumento(savedFileUri);
                                }
                            }, null);
                        }

                        @Override
                        public void onSaveFailed() {
                            showInfoDialog(getString(R.string.warning), getString(R.string.errore_salvataggio_file), getString(R.string.chiudi), null);
                        }
                    });
                } else {
                    dismissProgressHud();
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //if activity is destroying return
                if (isDestroyed() || isFinishing()) return;
                dismissProgressHud();
                fileToDownload = null;
                // A call cancelled by downloadFile replacing it also ends in onFailure; this check
                // keeps that from showing an error.
                if (!call.isCanceled()) {
                    showResponseFailure(null);
                }
            }
        });

    }

    /**
     * Mostro la lista dei file dell'utente
     */
    private void getFilesFromServer() {
        // Shows the HUD, then requests the files of the logged-in user by id; both callbacks
        // dismiss the HUD unless the activity is already finishing.
        showProgressHud();
        NetworkInterface network = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        network.getFiles(userLogged.getId()).enqueue(new Callback<List<Digitalcontent>>() {
            @Override
            public void onResponse(Call<List<Digitalcontent>> call, Response<List<Digitalcontent>> response) {
                //if activity is destroying return
                if (isDestroyed() || isFinishing()) return;
                dismissProgressHud();

                if (response.isSuccessful()) {
                    fileAdapter.setDigitalFiles(response.body());
                    // The empty message shows when the body is null or empty: an empty list gives
                    // VISIBLE, a list of two files gives INVISIBLE.
                    noFilesTextView.setVisibility(response.body() != null && !response.body().isEmpty() ? View.INVISIBLE : View.VISIBLE);
                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<List<Digitalcontent>> call, Throwable t) {
                //if activity is destroying return
                if (isDestroyed() || isFinishing()) return;
                dismissProgressHud();
                showResponseFailure(null);
            }
        });
    }


}
