/*
 * Shows the player screen for one track and lets the user download it for offline use or remove
 * the saved copy. createIntentPlayActivity stores the track in shared preferences, and onCreate
 * reads it back from there, closing the screen if none is found. onStart registers on the event
 * bus and starts the browser helper; onStop undoes both. MediaBrowserConnection queues the items
 * the music service loads and starts the stored media id, while MediaBrowserListener copies
 * playback state and metadata into the views. Downloads use a one-off Retrofit client whose
 * interceptor adds the logged user's api token, and the body is written asynchronously to the
 * "n21Tracks" folder under the track name.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.hwangjr.rxbus.annotation.Subscribe;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.mediaplayer.MediaBrowserHelper;
import it.talnolia.mobile.n21.mediaplayer.MusicService;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.utils.OttoMessage;
import it.talnolia.mobile.n21.utils.SaveOnDiskManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.Utils;
import it.talnolia.mobile.n21.views.MusicPlayerView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;

public class MusicPlayerActivity extends NavBaseActivity {

    /**
     * Keys for the intent extras written by the createIntentPlayActivity overloads.
     */
    public final static String BRANO = "brano";
    public final static String IMG_TRACK = "imgTrack";
    public final static String ALBUM_TITLE = "albumTitle";
    public final static String TRACK = "track";

    private ImageView offlineimg;
    private ProgressBar mLoading;
    /**
     * Set only by MediaBrowserListener.onPlaybackStateChanged; onPlayPause reads it to choose
     * pause when true and play when false.
     */
    private boolean mIsPlaying;
    private TextView autore;
    private TextView titoloCanzone;
    private ImageView coverImage;
    private TextView fileInfo;

    /**
     * Loaded in onCreate and re-read from preferences on each metadata change; its track name is
     * the file name that the download and remove actions use inside "n21Tracks".
     */
    private Trackseek trackseek;

    private MusicPlayerView musicPlayerView;
    private RelativeLayout scaricaButton;
    private ImageView mBackgroundImage;
    /**
     * Set true in onCreate and false once the first metadata update has filled the views.
     */
    private boolean fromOnCreate;
    private MediaBrowserHelper mMediaBrowserHelper;
    private AppCompatTextView scaricaText;
    /**
     * True from the moment the download request is enqueued until a response or failure arrives
     * while the activity is still alive.
     */
    private boolean downloadingTrack = false;

    /**Crea l'intent per il player, salvando la traccia nelle shared preferences*/
    public static Intent createIntentPlayActivity(Context context, Trackseek trackseek, String imgTrack){
        Intent intent = new Intent(context, MusicPlayerActivity.class);
        intent.putExtra(BRANO, trackseek);
        // onCreate takes the track from shared preferences rather than from the extra, so this
        // save decides what the new screen shows.
        SharedPreferencesManager.getInstance().saveTrackSeek(context, trackseek);
        // The image extra is added only for a non-null, non-empty string; otherwise the intent
        // carries just the track.
        if(imgTrack != null && !imgTrack.isEmpty()){
            intent.putExtra(IMG_TRACK, imgTrack);
        }
        return intent;
    }

    /**Crea l'intent per il player, salvando la traccia nelle shared preferences.
     * Immagine e titolo dell'album vengono presi dal contenuto offline */
    public static Intent createIntentPlayActivity(Context context, Trackseek trackseek, OfflineContent content){
        Intent intent = new Intent(context, MusicPlayerActivity.class);
        intent.putExtra(BRANO, trackseek);
        SharedPreferencesManager.getInstance().saveTrackSeek(context, trackseek);
        // With a null content only the track is passed, with no image or album title extras.
        if(content != null){
            intent.putExtra(IMG_TRACK, content.getImg());
            intent.putExtra(ALBUM_TITLE, content.getTitle());
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the container inherited from NavBaseActivity, so the base
        // navigation chrome stays around it.
        getLayoutInflater().inflate(R.layout.activity_music_player, container);
        fromOnCreate = true;

        bindViews();
        setBack();
        setListeners();

        //qui cambiamo la dimensione del pulsante del del cerchio contenente l'immagine della cover
        int buttonSize = (int) (getResources().getDisplayMetrics().widthPixels*0.5f);
        // The cover and the download button share half the screen width, e.g. 1080 px wide gives a
        // 540 px square cover and a 540 px wide button.
        scaricaButton.getLayoutParams().width = buttonSize;
        coverImage.getLayoutParams().width = buttonSize;
        coverImage.getLayoutParams().height = buttonSize;

        // If no track is stored the activity finishes at once and the media browser helper is
        // never created.
        trackseek = SharedPreferencesManager.getInstance().readTrackSeek(getBaseContext());
        if (trackseek != null) {
            //Inizializziamo l'interfaccia della musicPlayerView
            setCoverImage(trackseek.getTrack().getImgUrl());
            headerTitle.setText(getString(R.string.libreria));
            titoloCanzone.setText(trackseek.getTrack().getTitolo());
            autore.setText(trackseek.getTrack().getAutori());
            fileInfo.setText(trackseek.getTrack().getInfo());
            // The button's initial state depends only on whether a file with the track name
            // already exists in the "n21Tracks" folder.
            toggleScaricaButton(SaveOnDiskManager.isTrackOnMemory(getBaseContext(),
                    "n21Tracks", trackseek.getTrack().getTrackName()));

            //inizializzimo  l'interfaccia del media playSevice
            mMediaBrowserHelper = new MediaBrowserConnection(this);
            mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
        }else {
            finish();
        }
    }

    /**
     * True shows the "available offline" text with a trash icon, since a tap then removes the
     * file; false shows the download text and icon.
     */
    private void toggleScaricaButton(Boolean isOnMemory) {
        scaricaText.setText(getString(isOnMemory ? R.string.disponibile_offline : R.string.scarica));
        offlineimg.setImageResource(isOnMemory ? R.drawable.trash_bin : R.drawable.download_traccia);
    }

    /**Gestisce l'impostaizione della cover della traccia played*/
    private void setCoverImage(String imgUrl){
        //Aggiorna imgcoverimage
        Glide.with(getBaseContext()).load(imgUrl).placeholder(R.drawable.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(coverImage);
    }

    /** Gestiamo i click del bottone scaricaTraccia e dei comandi del player*/
    private void setListeners(){
        // A tap checks storage each time: an existing file leads to a confirm dialog and an
        // asynchronous delete, a missing file leads to a download if connected, or to a warning
        // dialog if not.
        scaricaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //onscaricatraccia...
                //download della traccia
                //vedere se c'è connessione...
                if(SaveOnDiskManager.isTrackOnMemory(getBaseContext(), "n21Tracks",
                        trackseek.getTrack().getTrackName())){
                    //se il file esiste su memoria allora lo rimuovo...
                    showConfirmDialog(getString(R.string.remove_track),
                            getString(R.string.rimuovi_traccia_mesg),
                            getString(R.string.rimuovi),getString(R.string.chiudi),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The delete reuses the storage listener, so onSaveSucceed
                                    // means the file was removed and resets the button to its
                                    // download state.
                                    SaveOnDiskManager.deleteFileFromInternalMemoryAsynch(getBaseContext(),
                                            "n21Tracks",
                                            trackseek.getTrack().getTrackName(),
                                            new SaveOnDiskManager.InternalStorageListener() {
                                                @Override
                                                public void onSaveSucceed(File file) {
                                                    Toast.makeText(getBaseContext(), getString(R.string.traccia_rimossa), Toast.LENGTH_LONG).show();
                                                    toggleScaricaButton(false);
                                                }

                                                @Override
                                                public void onSaveFailed() {
                                                    Toast.makeText(getBaseContext(), getString(R.string.impossibile_rimuovere_traccia), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }, null);
                }else {
                    //procede con lo scaricamento ...
                    if (Utils.NetworkUtil.getConnectivityStatus(getBaseContext()).second) {
                        downloadTrack();
                    } else {
                        showInfoDialog(getString(R.string.warning),
                                getString(R.string.connessione_assente),
                                getString(R.string.chiudi), null);
                    }
                }
            }
        });

        musicPlayerView.setListener(new MusicPlayerView.MusicPlayerViewListener() {
            @Override
            public void onPlayPause() {
                // Transport controls are only usable once the browser is connected; any exception
                // here, such as calling them too early, is caught and shown as a short toast.
                try {
                    if(mIsPlaying)
                        mMediaBrowserHelper.getTransportControls().pause();
                    else
                        mMediaBrowserHelper.getTransportControls().play();
                }catch (Exception e){
                    Toast.makeText(getBaseContext(), "Media non pronto",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onIndietro() {
                // Seeking back and forward is not sent through transport controls but posted on
                // the app bus as a seekForward message, false for back and true for forward.
                ApplicationController.getInstance().getBus().post(OttoMessage.seekForward(false));
            }

            @Override
            public void onAvanti() {
                ApplicationController.getInstance().getBus().post(OttoMessage.seekForward(true));
            }

            @Override
            public void onSkipPrev() {
                try {
                    mMediaBrowserHelper.getTransportControls().skipToPrevious();
                }catch (Exception e){
                    Toast.makeText(getBaseContext(), "Media non pronto",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSkipNext() {
                try {
                    mMediaBrowserHelper.getTransportControls().skipToNext();
                }catch (Exception e){
                    Toast.makeText(getBaseContext(), "Media non pronto",
                            Toast.LENGTH_SHORT).show();
                }
            }

            // The seek bar callbacks are left empty, so dragging the bar does nothing at this
            // level.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**Mida tutte le references delle istanze delle views necessarie*/
    private void bindViews(){
        // All views are looked up before setListeners and the sizing code in onCreate, which need
        // these fields to be set.
        mLoading = findViewById(R.id.progressBar1);
        coverImage = findViewById(R.id.coverImage);
        fileInfo = findViewById(R.id.fileInfo);
        autore = findViewById(R.id.autore);
        titoloCanzone = findViewById(R.id.titoloCanzone);
        offlineimg = findViewById(R.id.immagineOffline);
        scaricaButton = findViewById(R.id.scaricaButton);
        scaricaText = findViewById(R.id.scaricaTextView);
        musicPlayerView = findViewById(R.id.musicPlayerView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The console stays disabled until MediaBrowserConnection.onConnected receives a non-null
        // controller and enables it.
        musicPlayerView.enableConsole(false);

        // Registering lets busReceiver get loader messages while the screen is visible; onStop
        // removes it.
        ApplicationController.getInstance().getBus().register(this);
        mMediaBrowserHelper.onStart();
    }

    @Override
    public void onStop() {
        // An exception from unregistering is swallowed, and the finally block still disconnects
        // the view's controller and stops the browser helper before super.onStop.
        try{
            ApplicationController.getInstance().getBus().unregister(this);
        }catch (Exception e){ } finally {
            musicPlayerView.disconnectController();
            mMediaBrowserHelper.onStop();
        }
        super.onStop();
    }

    @Subscribe
    public void busReceiver(OttoMessage<Boolean> result){
        // Only code 3 is handled: a true value shows the loader and disables the console, a false
        // value hides the loader with GONE and enables the console again; other codes are ignored.
        switch (result.getCode()) {
            case 3:
                //nasconde o mostra il loader in base al booleano value
                mLoading.setVisibility(result.getValue() ? View.VISIBLE : View.GONE);
                musicPlayerView.enableConsole(!result.getValue());
                break;
        }
    }

    /**Scarica la traccia dal server.
     * Il salvataggio sull'internal storage viene eseguto in modo asincornisto*/
    private void downloadTrack(){
        //creo l'instanza di okhttpClient con l'interceptor..
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // The user is read once when the client is built; with no logged user the apitoken header
        // is sent as an empty string.
        final User userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // Customize the request
                Request request = original.newBuilder()
                        .header("Content-Type", "multipart/form-data")
                        .header("apitoken", userLogged != null ? userLogged.getApitoken() : "")
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        });
        // In debug builds a second interceptor logs full request and response bodies.
        if(Constants.DEBUG){
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClient.addInterceptor(interceptor);
        }

        OkHttpClient client = httpClient.build();
        Retrofit retro = new Retrofit.Builder()
                .baseUrl(Constants.TRACK_URL)
                .client(client)
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build();

        // The track name is both the download argument and, below, the file name it is saved
        // under.
        retrofit2.Call<ResponseBody> call = retro.create(NetworkInterface.class).
                downloadTrack(trackseek.getTrack().getTrackName());
        showProgressHud(getString(R.string.downloding_track_hud));
        downloadingTrack = true;
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Nothing is touched once the activity is finishing or destroyed, so the flag and
                // the HUD are left as they were in that case.
                if(!isDestroyed() && !isFinishing()){
                    downloadingTrack = false;
                    dismissProgressHud();
                    if(response.isSuccessful()) {
                        // The body stream is saved asynchronously under "n21Tracks" with the same
                        // track name that isTrackOnMemory checks, so a successful save makes the
                        // next check report the track as offline.
                        SaveOnDiskManager.saveFileInInternalMemoryAsync(getBaseContext(),
                                response.body().byteStream(),
                                "n21Tracks",
                                trackseek.getTrack().getTrackName(),
                                new SaveOnDiskManager.InternalStorageListener() {
                                    @Override
                                    public void onSaveSucceed(File file) {
                                        // The same alive check runs again because the save
                                        // finishes later than the response.
                                        if(!isDestroyed() && !isFinishing()){
                                            toggleScaricaButton(true);
                                            if (Constants.DEBUG) Log.d("FILE_SALVATO->", file.getName());
                                        }
                                    }

                                    @Override
                                    public void onSaveFailed() {
                                        if(!isDestroyed() && !isFinishing()){
                                            showInfoDialog(getString(R.string.warning),
                                                    getString(R.string.impossibile_salvare_la_traccia),
                                                    getString(R.string.chiudi), null);
                                            if (Constants.DEBUG) Log.d("SALVATAGGIO_FALLITO->", "fallito");
                                        }
                                    }
                                });
                    }else
                        showInfoDialog(getString(R.string.warning),
                                getString(R.string.impossibile_scaricare_la_traccia),
                                getString(R.string.chiudi), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors close the HUD, clear the flag and hand a null response to
                // showResponseFailure.
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    downloadingTrack = false;
                    showResponseFailure(null);
                }
            }
        });
    }

    /**
     * Binds the browser helper to MusicService and turns its connection and child-loading events
     * into player view updates and playback.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, MusicService.class);
        }

        @Override
        protected void onConnected(MediaControllerCompat mediaController) {
            // A null controller leaves the console disabled and only shows a toast.
            if(mediaController != null) {
                musicPlayerView.setMediaController(mediaController);
                musicPlayerView.enableConsole(true);
            }else {
                Toast.makeText(getBaseContext(), "Impossibile connettersi al MusicPlayService", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            // The parent's handling runs before the items are queued.
            super.onChildrenLoaded(parentId, children);
            try {
            // Every loaded child is added to the controller queue and playback then starts from
            // the stored media id; any exception in this, such as a null media id, ends in the
            // same toast as a failed connection.
            final MediaControllerCompat mediaController = getMediaController();

            // Queue up all media items
            for (final MediaBrowserCompat.MediaItem mediaItem : children) {
                mediaController.addQueueItem(mediaItem.getDescription());
            }

                getTransportControls().playFromMediaId(trackseek.getIdMedia().toString(), null);
            }catch (Exception e){
                Toast.makeText(getBaseContext(), "Impossibile connettersi al MusicPlayService", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class MediaBrowserListener extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // A null state counts as not playing, so the button then shows its play state.
            mIsPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
            musicPlayerView.setPlay(mIsPlaying);
            // Buffering and connecting show the loader; every other state hides it with INVISIBLE,
            // which keeps its layout space, unlike the GONE used in busReceiver.
            if(state != null) {
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                        //vuol dire che sta venedo caricato il media uqindi sarebbe bene mostrare un caricamento
                        mLoading.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mLoading.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            try {
                // Updates are dropped once the activity is finishing or destroyed, and any
                // exception while filling the views is printed and ignored.
                if(!isDestroyed() && !isFinishing()){
                    if(metadata == null) return;

                    // The track is read from preferences again and replaces the field; with no
                    // stored track the update stops before any view changes.
                    trackseek = SharedPreferencesManager.getInstance().readTrackSeek(getBaseContext());
                    if(trackseek == null) return;

                    // Progress comes from the stored seek, while the seek bar length comes from
                    // the metadata duration, narrowed from long to int.
                    musicPlayerView.setProgress(trackseek.getSeek());
                    musicPlayerView.updateDurataSeekBar((int)metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

                    // Neither playing nor paused is taken to mean the media is still loading, so
                    // the loader is shown.
                    if (!mMediaBrowserHelper.isPlaying() && !mMediaBrowserHelper.isPaused()) {
                        mLoading.setVisibility(View.VISIBLE);
                    }

                    titoloCanzone.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                    autore.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                    // Title, artist and info come from the metadata, but the cover still comes
                    // from the stored track's image URL.
                    setCoverImage(trackseek.getTrack().getImgUrl());
                    fileInfo.setText(metadata.getString(Trackseek.CUSTOM_METADATA_TRACK_INFO));
                    // Offline state is checked with the track name metadata key, so it follows
                    // the track now playing. The download button still uses trackseek's track
                    // name.
                    toggleScaricaButton(SaveOnDiskManager.isTrackOnMemory(getBaseContext(),
                            "n21Tracks", metadata.getString(Trackseek.CUSTOM_METADATA_TRACK_NAME)));
                    // From here on, the views have been filled from service metadata rather than
                    // only from the stored track.
                    fromOnCreate = false;
                }
            }catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Only passes the event to the parent, with no change to the screen.
         */
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        /**
         * The queue change is only passed to the parent; the screen keeps no copy of the queue.
         */
        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }
    }
}
