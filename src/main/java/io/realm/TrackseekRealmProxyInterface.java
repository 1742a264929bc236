/*
 * Declares paired realmGet$/realmSet$ accessors for a record with Integer id, seek, tid and uid,
 * String lastupdate and vendorid, and a single linked Track object.
 */
package io.realm;

import it.talnolia.mobile.n21.dao.Track;

public interface TrackseekRealmProxyInterface {
    Integer realmGet$id();

    String realmGet$lastupdate();

    Integer realmGet$seek();

    Integer realmGet$tid();

    Track realmGet$track();

    Integer realmGet$uid();

    String realmGet$vendorid();

    void realmSet$id(Integer num);

    void realmSet$lastupdate(String str);

    void realmSet$seek(Integer num);

    void realmSet$tid(Integer num);

    void realmSet$track(Track track);

    void realmSet$uid(Integer num);

    void realmSet$vendorid(String str);
}
