/*
 * Sets up process-wide state. attachBaseContext installs MultiDex and publishes the instance, then
 * onCreate creates the event bus and makes a Realm configuration the default. getImei returns a
 * device identifier chosen by API level, or an empty string without phone-state permission.
 */
package it.talnolia.mobile.n21.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.hwangjr.rxbus.Bus;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class ApplicationController extends Application {

    private static ApplicationController instance = null;
    private Bus bus;
    private RealmConfiguration config;
    public static int itemInCart;

    public static ApplicationController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bus = new Bus();
        Realm.init(this);
        config = new RealmConfiguration.Builder()
                .name("thela.realm")
                .schemaVersion(4)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the extra dex files are loaded and
        // getInstance returns this from then on.
        MultiDex.install(this);
        instance = this;
    }

    public String getImei(){
        // Returned as is when READ_PHONE_STATE is not granted.
        String deviceId="";
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED){
            if (Build.VERSION.SDK_INT > 28) {
                // Android 10 or later
                deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            }
        }

        return deviceId;
    }

    public Bus getBus() {
        return bus;
    }

}
