/*
 * Read-only accessors for a media item's display fields, plus an album flag.
 */
package it.talnolia.mobile.n21;

public interface MediaInterface {
    String getAutori();

    String getDataScadenza();

    Integer getIdMedia();

    String getImgurl();

    String getInfo();

    String getTitoloMedia();

    boolean isAlbum();
}
