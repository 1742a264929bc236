/*
 * Static helpers for the app: email syntax checks, MD5 hex digests, formatting epoch-second
 * strings as CET dates, building styled SpannableStrings and HTML Spanned text, choosing a local
 * file or remote address for a Track's audio, reading the network type and foreground state, and
 * guessing MIME types from file names. The methods keep no shared state and can be called in any
 * order. The nested NetworkUtil class maps the active network to its own integer codes.
 * getMimeTypeForUri feeds a Uri's last path segment into getMimeTypeFromExtension, and the two Mp3
 * methods check the same n21Tracks store before falling back to the track's remote value.
 */
package it.talnolia.mobile.n21.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import it.talnolia.mobile.n21.dao.Track;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {
    public Utils() {
    }


    public static boolean mailSyntaxCheck(String mail) {
        return !TextUtils.isEmpty(mail) && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }



    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so the output is twice the
     * input length; for the byte 0x3F the loop emits '3' then 'f'.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < data.length; i++) {
            // The unsigned shift and mask give the high nibble in 0..15 even for negative bytes,
            // e.g. (byte)0xF0, which is -16, yields 15.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice: two_halfs is tested at 0 and then at 1, and the post-increment
            // test stops the loop after the second pass.
            do {
                if((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                // Switches to the low nibble, which the second pass prints.
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the text encoded as ISO-8859-1, or null if
     * that charset or the algorithm is unavailable; a null text throws a NullPointerException.
     */
    public static String digestMD5(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // ISO-8859-1 encodes one byte per character, so text.length() equals the byte count;
            // characters outside that charset are encoded as '?'.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] md5hash = md.digest();
            return convertToHex(md5hash);
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Treats date as whole seconds since the Unix epoch, multiplies by 1000 for Date, and formats
     * it in the CET zone; for example "yyyy-MM-dd" with "86400" gives "1970-01-02". Failures
     * inside the try, such as a non-numeric or null date, return " - " instead.
     */
    public static String dateFormatter(String format, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        try {
            Long timeStamp = Long.valueOf(date) * 1000L;
            Date result = new Date(timeStamp);

            return dateFormat.format(result);

        } catch (Exception e) {
            return " - ";
        }
    }


    /**
     * Underlines the whole string; a null string throws.
     */
    public static SpannableString underlineString(String string) {
        SpannableString spanString = new SpannableString(string);
        spanString.setSpan(new UnderlineSpan(), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }


    /**
     * Uppercases only the first character, using the default locale, and keeps the rest as it is,
     * so "rOMA" becomes "ROMA"; null or empty input gives an empty string.
     */
    public static String firstLetterUppercase(String name)
    {
        if(name == null || name.isEmpty()) { return ""; }
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Returns a file Uri when SaveOnDiskManager reports the track's name as stored under
     * n21Tracks, and otherwise parses the track's remote mp3 value; getMp3FileUrl uses the same
     * lookup, so the two stay in agreement.
     */
    public static Uri getMp3Uri(Context context, Track track) {
        boolean isOnDevice = SaveOnDiskManager.isTrackOnMemory(context, "n21Tracks", track.getTrackName());
        Uri content;
        if (isOnDevice) {
            File file = SaveOnDiskManager.getFileInternalMemory(context, "n21Tracks", track.getTrackName());
            content = Uri.fromFile(file);
        } else {
            content = Uri.parse(track.getMp3());
        }
        return content;
    }

    public static String getMp3FileUrl(Context context, Track track) {
        boolean isOnDevice = SaveOnDiskManager.isTrackOnMemory(context, "n21Tracks", track.getTrackName());
        String content;
        if (isOnDevice) {
            File file = SaveOnDiskManager.getFileInternalMemory(context, "n21Tracks", track.getTrackName());

            Uri url = Uri.fromFile(file);
            content = url.getPath();
        } else {
            content = track.getMp3();
        }
        return content;
    }

    /**
     * Strikes through, and optionally colours, the first parola.length() characters of stringa
     * from index 0; only parola's length is used, not its position. A null color skips the colour
     * span.
     */
    public static SpannableString barraStringa(String stringa, String parola, Integer color) {
        SpannableString spanString = new SpannableString(stringa);
        spanString.setSpan(new StrikethroughSpan(), 0, parola.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (color!=null) spanString.setSpan(new ForegroundColorSpan(color), 0, parola.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * Applies font to the first occurrence of parola in stringa; a null parola returns an empty
     * SpannableString, not the original text.
     */
    public static SpannableString boldaParola(String stringa, String parola, Typeface font) {
        if (parola==null)
            return new SpannableString("");

        SpannableString spanString = new SpannableString(stringa);
        int indexOf  = stringa.indexOf(parola);
        int endIndex = indexOf + parola.length();
        // TypefaceSpan accepts a Typeface only from API 28, so older releases use
        // CustomTypefaceSpan with an empty family name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            spanString.setSpan(new TypefaceSpan(font), indexOf, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            spanString.setSpan(new CustomTypefaceSpan("", font), indexOf, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanString;
    }

    /**
     * Same as the three-argument overload, plus a ForegroundColorSpan over the same range; color
     * is a colour int, not a resource id.
     */
    public static SpannableString boldaParola(String stringa, String parola, Typeface font, int color) {
        if (parola==null)
            return new SpannableString("");

        SpannableString spanString = new SpannableString(stringa);
        int indexOf  = stringa.indexOf(parola);
        int endIndex = indexOf + parola.length();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            spanString.setSpan(new TypefaceSpan(font), indexOf, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            spanString.setSpan(new CustomTypefaceSpan("", font), indexOf, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        spanString.setSpan(new ForegroundColorSpan(color), indexOf, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spanString;
    }

    /**
     * From API 24 it parses with FROM_HTML_MODE_COMPACT, where block elements are separated by
     * single line breaks; older releases use the one-argument form.
     */
    public static Spanned htmlString(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html,Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Reports the active network as a pair of this class's own code and a connected flag; these
     * codes are separate from ConnectivityManager's constants.
     */
    public static class NetworkUtil {
        public static int TYPE_WIFI = 1;
        public static int TYPE_MOBILE = 2;
        public static int TYPE_NOT_CONNECTED = 0;

        public static Pair<Integer, Boolean> getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only Wi-Fi and mobile networks count as connected; any other active type, such as
            // Ethernet, falls through to TYPE_NOT_CONNECTED with false.
            if (null != activeNetwork) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return new Pair<>(TYPE_WIFI, true);
                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return new Pair<>(TYPE_MOBILE, true);
            }
            return new Pair<>(TYPE_NOT_CONNECTED, false);
        }

        /**
         * Connected Wi-Fi gives "Wifi enabled", any other connected type gives "Mobile data
         * enabled", and anything else gives "Not connected to Internet".
         */
        public static String getConnectivityStatusString(Context context) {
            Pair<Integer, Boolean> result = getConnectivityStatus(context);
            String status;
            if (result.second) {
                if (result.first == TYPE_WIFI) {
                    status = "Wifi enabled";
                } else {
                    status = "Mobile data enabled";
                }
            } else {
                status = "Not connected to Internet";
            }
            return status;
        }
    }


    /**
     * Returns false when this app's package is in the foreground and true otherwise.
     */
    public static boolean isAppInBackground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to API 20, checks the top activity of the most recent task.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
            final ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                return false;
            }
        } else {
            // From API 21, scans processes with IMPORTANCE_FOREGROUND and looks for this package
            // in each one's package list.
            final List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            for (final ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (final String activeProcess : runningProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only the decoded last path segment is used, so host and query are ignored; e.g.
     * ".../audio/track%201.mp3" gives "track 1.mp3" and then "audio/mpeg".
     */
    public static String getMimeTypeForUri(Uri uri) {
        return getMimeTypeFromExtension(uri.getLastPathSegment());
    }

    @NonNull
    public static String getMimeTypeFromExtension(@NonNull String url) {
        url = url.replace(" ","_");
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = "*/*";
        if (extension != null && !extension.trim().isEmpty() && MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)!=null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return mimeType;
    }
}
