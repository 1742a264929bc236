/*
 * Stores app settings and session data as strings in one private SharedPreferences file named
 * "file". User, guest, Trackseek and taxonomy objects are kept there as Gson JSON. The lazily
 * built singleton creates the shared static Gson in its constructor, so the object helpers rely on
 * getInstance having run first. A missing key and a stored null both read back as "", which the
 * typed getters turn into null or an empty list. The terms flag is the only value kept as a
 * boolean.
 */
package it.talnolia.mobile.n21.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.Taxonomy;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.request.Trackseek;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe che permette di gestire il salvataggio e la lettura di informazioni nelle shared preference
 */
public class SharedPreferencesManager
{

    public static final String FILE = "file";

    private static final String MESSAGGIO_DIALOG_PUSH = "MESSAGGIO_DIALOG_PUSH";

    private static final String FIRST_ACCESS = "firstAccess";

    private static final String OSPITE = "ospite";

    public static final String USER = "User";
    public static final String TRACKSEEK = "track_seek";

    public static final String PUSH_MESSAGE = "push";
    public static final String EVENT_ID = "eventId";
    private static final String TAXONOMY = "taxonomy";
    private static final String TERMINI_E_PRIVACY = "termini";

    private static SharedPreferencesManager instance = null;

    private static Gson gson;


    private SharedPreferencesManager()
    {
        gson = new Gson();
    }


    public static SharedPreferencesManager getInstance()
    {
        if (instance == null)
        {
            instance = new SharedPreferencesManager();
        }
        return instance;
    }


    /**
     * A null value is saved as "", so reads cannot tell it from a missing key; commit writes
     * synchronously before returning.
     */
    public void saveInPreference(Context context, String key, String value)
    {
        SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(value == null){
                value="";
            }
            editor.putString(key, value);
            editor.commit();
        }
    }

    public void removeFromSharedPreferences(Context context, String key){
        SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Returns "" for a missing key; the typed readers below use "" as their marker for an absent
     * value.
     */
    public String readFromSharedPreferences(Context context, String key)
    {
        SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            return preferences.getString(key, "");
        }

        return "";
    }


    /**
     * Null when no user JSON is stored; otherwise Gson rebuilds the User from the string that
     * saveUser wrote.
     */
    public User getUserLogged(Context context)
    {
        String userString = readFromSharedPreferences(context, USER);
        if (userString.isEmpty())
        {
            return null;
        }
        return gson.fromJson(userString, User.class);
    }


    public void saveUser(Context context, User user)
    {
        saveInPreference(context, USER, gson.toJson(user));
    }


    /**
     * Clears only the user, guest and Trackseek keys; the push token, event id, taxonomies,
     * message, first-access and terms values survive logout.
     */
    public void logout(Context context)
    {
        removeFromSharedPreferences(context, USER);
        removeFromSharedPreferences(context, OSPITE);
        removeFromSharedPreferences(context, TRACKSEEK);

    }

    /**
     * True when the flag was never set (empty string) or is stored as "true", ignoring case;
     * setFirstAccess stores "true" or "false".
     */
    public boolean isFirstAccess(Context context)
    {
        String firstAccess = readFromSharedPreferences(context, FIRST_ACCESS);
        return firstAccess.isEmpty() || firstAccess.equalsIgnoreCase("true");
    }


    public void setFirstAccess(Context context, boolean isFirstAccess)
    {
        saveInPreference(context, FIRST_ACCESS, "" + isFirstAccess);
    }

    public void saveTrackSeek(Context context, Trackseek track)
    {
        saveInPreference(context, TRACKSEEK, gson.toJson(track));
    }

    public Trackseek readTrackSeek(Context context)
    {
        String trackseek = readFromSharedPreferences(context, TRACKSEEK);
        if(trackseek.isEmpty())
        {
            return null;
        }
        return gson.fromJson(trackseek, Trackseek.class);
    }


    public void clearTraccia(Context context){
        removeFromSharedPreferences(context, TRACKSEEK);
    }

    public void savePushToken(Context context, String token){
        saveInPreference(context, PUSH_MESSAGE, token);
    }

    public String getPushToken(Context context){
        return readFromSharedPreferences(context, PUSH_MESSAGE);
    }


    public void saveEventId(Context context, String eventId){
        saveInPreference(context, EVENT_ID, eventId);
    }

    /**
     * Stored as text by saveEventId: "42" returns 42, and an empty value returns null. Non-numeric
     * text makes Integer.valueOf throw NumberFormatException.
     */
    public Integer getEventId(Context context){
        String eventId= readFromSharedPreferences(context, EVENT_ID);
        if(eventId.isEmpty()){
            return null;
        }
        return Integer.valueOf(eventId);

    }




    public void saveTaxonomies(Context c, List<Taxonomy> taxonomies) {
       saveInPreference(c,TAXONOMY, gson.toJson(taxonomies));
    }



    /**
     * Decodes the whole list saved by saveTaxonomies and keeps those whose section equals
     * sectionId; taxonomies with a null section are skipped. With nothing stored, the "" read
     * decodes to null in Gson, so an empty list is returned.
     */
    public List<Taxonomy> getTaxonomyByType(Context context, int sectionId){
        final List<Taxonomy> ls=new ArrayList<>();

        final String jsonString= readFromSharedPreferences(context,TAXONOMY);
        // The TypeToken keeps the List<Taxonomy> element type, so Gson builds Taxonomy objects
        // rather than maps.
        List<Taxonomy> availableTaxonomies= gson.fromJson(jsonString, new TypeToken<List<Taxonomy>>(){}.getType());

        if(availableTaxonomies==null){
            return ls;
        }

        for(Taxonomy t: availableTaxonomies){
            if(t.getSection()!=null &&t.getSection().intValue()==sectionId){
                ls.add(t);
            }
        }

        return ls;
    }



    /**
     * Salva il messaggio da mostrare nel corpo del dialog per la notifica push
     * @param ctx
     * @param message
     */
    public void saveMessaggioDialog(Context ctx, String message){
       saveInPreference(ctx ,MESSAGGIO_DIALOG_PUSH, message);
    }


    public String readMEssaggioDialogPush(Context ctx){
        return readFromSharedPreferences(ctx, MESSAGGIO_DIALOG_PUSH);
    }


    public void saveOspite(Context ctx,Share ospite){
        saveInPreference(ctx,OSPITE, gson.toJson(ospite));
    }


    public Share getOspiteLogged(Context ctx){
        String ospiteString = readFromSharedPreferences(ctx, OSPITE);
        if (ospiteString.isEmpty())
        {
            return null;
        }
        return gson.fromJson(ospiteString, Share.class);
    }


    /**
     * A logged user takes precedence over a guest, and null is returned when neither is stored.
     * Both User and Share are returned as UtenteLoggato.
     */
    public UtenteLoggato getLoggato(Context context){
        User user= getUserLogged(context);
        if(user!=null){
            return user;
        }
        return  getOspiteLogged(context);
    }


    /**
     * Kept as a boolean under its own key rather than through saveInPreference, so this returns
     * false until setTerminiAccettatti runs.
     */
    public boolean areTermsAccepted(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);

        if (sp != null)
         return sp.getBoolean(TERMINI_E_PRIVACY, false);

        return false;

    }


    /**
     * Only ever writes true; nothing in this class clears the flag, and logout leaves it in place.
     */
    public void setTerminiAccettatti(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(TERMINI_E_PRIVACY, true);
            editor.commit();
        }
    }

}
