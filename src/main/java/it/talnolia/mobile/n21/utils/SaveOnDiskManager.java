/*
 * Stores downloaded streams either in the app's private files directory or in shared external
 * storage, and reports the outcome to listeners. Internal saves write with Context.openFileOutput
 * under getFilesDir(), and the lookup and delete helpers rebuild the same getFilesDir()/fileName
 * path. External saves go through MediaStore Downloads on Android 10 (Q) and later, and to
 * Environment.getExternalStoragePublicDirectory(dir) before that; either way they return a content
 * or file Uri. The async wrappers run the blocking copy or delete in AsyncTask.doInBackground. On
 * the main thread they map a null result to onSaveFailed and any other result to onSaveSucceed.
 */
package it.talnolia.mobile.n21.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.k.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class SaveOnDiskManager {


    /**
     * Names callers pass as dir; on the pre-Q external path they become a subfolder of the public
     * external storage root.
     */
    public static final String DIRECTORY_PDF = "pdfDir";
    public static final String DIRECTORY_ALLEGATI = "allegatiDir";

    /**
     * Callback for external saves; success carries the Uri returned by saveToExternalMemory.
     */
    public interface ExternalStorageListener {
        void onSaveSucceed(Uri uri);

        void onSaveFailed();
    }


    /**
     * Callback for internal saves and also for both delete helpers, which report a deleted File
     * through onSaveSucceed.
     */
    public interface InternalStorageListener {
        void onSaveSucceed(File file);

        void onSaveFailed();
    }


    private SaveOnDiskManager() {

    }


    /**
     * Deletes each writable entry directly under getFilesDir(); File.delete does not remove a
     * non-empty folder, so subdirectories with content stay.
     */
    public static void clearInternalMemory(Context context) {
        File cacheLocation = context.getFilesDir();
        File[] filesInMemory = cacheLocation.listFiles();

        for (File f : filesInMemory) {
            if (f.canWrite()) {
                f.delete();
            }
        }

    }


    /**
     * Copies inputStream to getFilesDir()/fileName in 4 KB chunks. Returns the files directory on
     * success, or null if any exception occurs during the copy. The written file is that directory
     * plus fileName; dir does not affect the path.
     */
    public static File saveToInternalStorage(Context context, InputStream inputStream, String dir, String fileName) {
        File cacheLocation = context.getFilesDir();
        OutputStream outputStream = null;
        cacheLocation.mkdirs();
        boolean hasError = false;
        try {

            // crea il file in modalita privata
            byte[] buffer = new byte[4096];
            long downloaded = 0;
            // MODE_PRIVATE truncates any existing file of this name, so saving again under the
            // same name replaces its content.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            while (true) {
                int read = inputStream.read(buffer);

                // -1 marks end of stream, and any positive count is written. For example, a
                // 10000-byte stream gives reads of 4096, 4096 and 1808, then -1.
                if (read == -1) {
                    outputStream.flush();
                    break;
                } else {
                    outputStream.write(buffer, 0, read);
                    downloaded += read;
                    if (Constants.DEBUG)
                        Log.d("FILE_SAVED_IN_MEMORY->", "file download: " + downloaded);
                }
            }
        } catch (Exception e) {
            // TODO se possibile passare al listener l'errore
            hasError = true;
        } finally {

            // The close runs whether or not the copy failed; a close error is only printed and
            // does not set hasError.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (Constants.DEBUG) {
            File[] filesInMemory = cacheLocation.listFiles();
            for (File f : filesInMemory) {
                Log.d("File_in_DOWNL->", f.getName());
            }
        }
        // se si è verificato un errore cancello anche il file

        if (hasError) {
            // Removes the partial file left by a failed copy. The name match is exact and stops
            // at the first hit.
            File[] filesInMemory = context.getFilesDir().listFiles();
            for (File f : filesInMemory) {
                if (f.canWrite() && f.getName().equals(fileName)) {
                    f.delete();
                    break;
                }
            }
            // Null tells callers, including saveFileInInternalMemoryAsync, that nothing usable was
            // written.
            return null;
        }
        // Success returns the directory, not the file itself.
        return cacheLocation;
    }


    public static Uri getUriFromFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(ApplicationController.getInstance(), ApplicationController.getInstance().getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Copies inputStream into shared storage and returns its Uri. Returns null when storage is not
     * mounted writable or any step fails.
     */
    public static Uri saveToExternalMemory(String dir, String fileName, InputStream inputStream) {
        // salvo sulla memoria condivisa
        // controllo se la memoria è presente e modificabile
        if (!isExternalStorageWritable()) {
            return null;
        }

        Uri uri = null;
        ContentResolver resolver = ApplicationController.getInstance().getContentResolver();

        // From Q on, the file is created through MediaStore in Downloads, so dir is not used here;
        // the entry is described by fileName and by a MIME type derived from its extension.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, Utils.getMimeTypeFromExtension(fileName));
            // IS_PENDING = 1 hides the new entry from other apps while bytes are still being
            // written.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

            // insert returns null when the provider refuses the row; there is then nothing to
            // write or clean up.
            if(uri==null){
                return null;
            }

            try {
                // First, save the downloads
                OutputStream outputStream = resolver.openOutputStream(uri);
                try {
                    byte[] bs = new byte[1024];
                    int read;
                    // The loop ends on -1 at end of stream. The inner finally closes the output
                    // even if a read or write throws, before the outer catch deletes the row.
                    while ((read = inputStream.read(bs)) > 0) {
                        outputStream.write(bs, 0, read);
                    }
                } finally {
                    outputStream.close();
                }
                inputStream.close();
            } catch (Exception ex) {

                try {
                    inputStream.close();
                } catch (IOException e) {
                }
                // The pending entry of the failed copy is removed, so no partial file stays.
                resolver.delete(uri, null, null);
                return null;
            }

            // Edit the MediaStore table
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, contentValues, null, null);

        } else {
           // Before Q, the file goes to the public external directory named by dir, as a plain
           // File.
           File directory=  Environment.getExternalStoragePublicDirectory(dir);
            File file = new File(directory, fileName);

            // An existing file is overwritten below by FileOutputStream; the Uri computed here is
            // replaced once the copy ends.
            if (file.exists()) {
                try {
                    uri = getUriFromFile(file);

                } catch (Exception e) {
                    return null;
                }
            }
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                long downloaded = 0;
                while (true) {
                    int read = inputStream.read(buffer);

                    // At end of stream this returns the FileProvider or file Uri right away. The
                    // method's final return is therefore only reached from the Q branch.
                    if (read == -1) {
                        outputStream.flush();
                        outputStream.close();
                        if (Constants.DEBUG) {
                            File[] filesInMemory = directory.listFiles();
                            for (File f : filesInMemory) {
                                Log.d("File_in_DOWNL->", f.getName());
                            }
                        }
                        try {
                            // A getUriForFile failure, for example a path the provider does not
                            // cover, becomes null even though the bytes were written.
                            uri = getUriFromFile(file);
                            return uri;
                        } catch (Exception e) {
                            return null;
                        }
                    } else {
                        outputStream.write(buffer, 0, read);
                        downloaded += read;
                        Log.d("FILE_SAVED_IN_MEMORY->", "file download: " + downloaded);
                    }
                }
            } catch (IOException e) {
                return null;
            }
        }

        return uri;

    }

    /**
     * Writable only in the MEDIA_MOUNTED state; MEDIA_MOUNTED_READ_ONLY and unmounted states give
     * false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Unlike the writable check, this also accepts read-only mounts.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Checks the same getFilesDir()/fileName path that saveToInternalStorage writes; dir is not
     * used.
     */
    public static boolean isFileAlreadyExists(Context context, String dir, String fileName) {
        // se esiste già restituisce immediatamente
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            return true;
        }
        return false;
    }


    /**
     * Looks up Downloads rows whose DISPLAY_NAME equals requiredFilename and returns the content
     * Uri of the first one. Returns null when the cursor is null or empty. With two downloads
     * named report.pdf, the first row in the provider's default order wins. try-with-resources
     * closes the cursor on every path.
     */
    public static Uri getImageUriInSharedStorage(Context context, String requiredFilename) {
        String[] projection = new String[]{
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME
        };

        final String selection = MediaStore.Downloads.DISPLAY_NAME + "  = ?";
        final Collection<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(requiredFilename);

        try (Cursor cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs.toArray(new String[]{}), null)) {

            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);

                // The return inside the loop means only the first match is used.
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(columnIndex);
                    return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                }
            }
        }

        return null;
    }


    /**
     * Checks only the file path under the public directory, without asking MediaStore.
     */
    public static Boolean isFileInExternalMemory(String directoryName, String fileName) {

        File directory= Environment.getExternalStoragePublicDirectory(directoryName);
        File file = new File(directory, fileName);
        return file.exists();

    }


    // ritorna l'uri del file esistente altrimenti restituisce null
    // 29 come android 10
    public static Uri fileExistsInExternalMemory(String directoryName, String fileName) {
        Uri uri = null;
        // From Q on, the lookup is by display name in MediaStore Downloads, so directoryName is
        // ignored; before Q the file path is checked and then converted by getUriFromFile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            uri = SaveOnDiskManager.getImageUriInSharedStorage(ApplicationController.getInstance(), fileName);

        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            File file = new File(directory, fileName);

            if (file.exists()) {
                uri = SaveOnDiskManager.getUriFromFile(file);
            }
        }

        return uri;

    }



    /**
     * Same path as saveToInternalStorage; directoryName is not used.
     */
    public static File getFileInternalMemory(Context context, String directoryName, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }


    /**
     * Builds the pre-Q external path that saveToExternalMemory writes; the file need not exist.
     */
    public static File getFileExternalMemory( String directoryName, String fileName) {
        File directory= Environment.getExternalStoragePublicDirectory(directoryName);
        return new File(directory, fileName);
    }


    public static boolean isFileExternalMemoryExist( String directoryName, String fileName) {
        File directory= Environment.getExternalStoragePublicDirectory(directoryName);
       File file= new File(directory, fileName);
       return file.exists();
    }


    /**
     * Same check as isFileAlreadyExists: true when getFilesDir()/fileName exists, whatever
     * directoryName is.
     */
    public static boolean isTrackOnMemory(Context context, String directoryName, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Runs saveToInternalStorage off the main thread and reports the result on the main thread;
     * the success callback receives the files directory that method returns. A null listener drops
     * the result.
     */
    public static void saveFileInInternalMemoryAsync(final Context ctx, final InputStream inputStream, final String directory, final String fileName, final InternalStorageListener listener) {


        new AsyncTask<InputStream, Void, File>() {

            @Override
            protected File doInBackground(InputStream... inputStreams) {
                return saveToInternalStorage(ctx, inputStreams[0], directory, fileName);
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (listener == null) {
                    return;
                }
                if (file == null) {
                    listener.onSaveFailed();
                } else {

                    listener.onSaveSucceed(file);
                }

            }
        }.execute(inputStream);
    }


    /**
     * Holds the listener until the result is reported, as the other async helpers do: the callers
     * pass listeners that nothing else keeps.
     */
    public static class SaveAsyntask extends AsyncTask<InputStream, Void, Uri> {

        private final String dir;
        private final String fileName;
        private final ExternalStorageListener listener;

        /**
         * dir and fileName are fixed per task; the stream arrives through execute and is read as
         * inputStreams[0].
         */
        public SaveAsyntask(ExternalStorageListener listener, String dir, String fileName) {
            this.listener = listener;
            this.dir = dir;
            this.fileName = fileName;
        }


        @Override
        protected Uri doInBackground(InputStream... inputStreams) {
            return saveToExternalMemory(dir, fileName, inputStreams[0]);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // saveToExternalMemory returns null for every kind of failure, and that null becomes
            // onSaveFailed here.
            super.onPostExecute(uri);
            if (listener == null) {
                return;
            }
            if (uri == null) {
                listener.onSaveFailed();
            } else {
                listener.onSaveSucceed(uri);
            }
        }
    }


    /**
     * Starts a SaveAsyntask, so the copy runs on a background thread and the listener is called on
     * the main thread.
     */
    public static void saveFileExternalMemoryAsync(InputStream inputStream, String dir, String fileName, final ExternalStorageListener listener) {
        new SaveAsyntask(listener, dir, fileName).execute(inputStream);
    }



    /**
     * Deletes getFilesDir()/fileName in the background; the directory argument arrives as
     * strings[0] and is not part of the path. A missing or non-writable file, or a failed delete,
     * reports onSaveFailed. Success passes the deleted File to onSaveSucceed.
     */
    public static void deleteFileFromInternalMemoryAsynch(final Context ctx, final String directory, final String fileName, final InternalStorageListener listener) {
        new AsyncTask<String,Void,File>(){

            @Override
            protected File doInBackground(String... strings) {
                File cacheLocation = ctx.getFilesDir();
                // strings[1] is fileName, matching the order in execute(directory, fileName).
                File file=new File(cacheLocation,strings[1]);
                if(file.exists() && file.canWrite()){
                    boolean deleted= file.delete();

                    return deleted ? file : null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (listener == null) {
                    return;
                }
                if (file== null) {
                    listener.onSaveFailed();
                } else {

                    listener.onSaveSucceed(file);
                }

            }
        }.execute(directory,fileName);
    }


    /**
     * When external storage is not mounted writable, this returns before starting the task, so the
     * listener gets no callback at all.
     */
    public static void deleteFileFromExternallMemoryAsynch(final String dir, final String fileName, final InternalStorageListener listener) {
        if (!isExternalStorageWritable()) {
            return;
        }

        new AsyncTask<String,Void,File>(){

            @Override
            protected File doInBackground(String... strings) {
                // strings[0] is dir and strings[1] is fileName, as passed to execute; only files
                // under the public directory path are found this way.
                File directory= Environment.getExternalStoragePublicDirectory(strings[0]);
                File file=new File(directory,strings[1]);
                if(file.exists() && file.canWrite()){
                    boolean deleted= file.delete();
                    return deleted ? file : null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (listener == null) {
                    return;
                }
                if (file== null) {
                    listener.onSaveFailed();
                } else {

                    listener.onSaveSucceed(file);
                }

            }
        }.execute(dir,fileName);
    }


}
