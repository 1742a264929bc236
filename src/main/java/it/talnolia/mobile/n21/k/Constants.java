package it.talnolia.mobile.n21.k;

import it.talnolia.mobile.n21.BuildConfig;
import it.talnolia.mobile.n21.network.NetworkManager;

public class Constants {

    public static final boolean DEBUG = BuildConfig.DEBUG;

    /** Images and track files are served by the same server as the REST calls. */
    public static final String IMG_URL = NetworkManager.BASE_URL + "img/";
    public static final String TRACK_URL = NetworkManager.BASE_URL + "product/";

    /** Stripe publishable key: a test-mode placeholder, no real account. */
    public static final String STRIPE_KEY = "pk_test_placeholder";

    /** Taxonomy of the share-credit products. */
    public static final Integer ID_PRODOTTI_MEDIA_SHARING = 99;
}
