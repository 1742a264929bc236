/*
 * Declares the backend's REST endpoints as a Retrofit service interface: each method maps one HTTP
 * verb and relative path to a Call whose body is converted into the declared dao or response type.
 * Paths have no leading slash, so Retrofit resolves them under the base URL's path, which Retrofit
 * requires to end in "/". @Path arguments are turned into text with toString, URL-encoded and put
 * into the template, and @Body objects are serialized by the registered converter. Each returned
 * Call can be executed or enqueued once, and a failed Response can be passed to
 * NetworkErrorHandler for decoding.
 */
package it.talnolia.mobile.n21.network;

import it.talnolia.mobile.n21.dao.Address;
import it.talnolia.mobile.n21.dao.Bonus;
import it.talnolia.mobile.n21.dao.Comune;
import it.talnolia.mobile.n21.dao.Digitalcontent;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.Leader;
import it.talnolia.mobile.n21.dao.Modulo;
import it.talnolia.mobile.n21.dao.News;
import it.talnolia.mobile.n21.dao.Ntsitem;
import it.talnolia.mobile.n21.dao.Ntsorder;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.dao.Open;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.dao.Pnr;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.Province;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.StripeAddPaymentMethod;
import it.talnolia.mobile.n21.dao.StripeCard;
import it.talnolia.mobile.n21.dao.StripeSetupIntent;
import it.talnolia.mobile.n21.dao.Taxonomy;
import it.talnolia.mobile.n21.dao.Ticket;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.dao.Video;
import it.talnolia.mobile.n21.dao.VideoTaxonomy;
import it.talnolia.mobile.n21.network.request.AppTicketPurchaseRequest;
import it.talnolia.mobile.n21.network.request.LoginRequest;
import it.talnolia.mobile.n21.network.request.MediaShareRequest;
import it.talnolia.mobile.n21.network.request.OmaggioRequest;
import it.talnolia.mobile.n21.network.request.ResetPswRequest;
import it.talnolia.mobile.n21.network.request.SearchProductRequest;
import it.talnolia.mobile.n21.network.request.SearchRequest;
import it.talnolia.mobile.n21.network.request.ShareAddTrackRequest;
import it.talnolia.mobile.n21.network.request.ShareLoginRequest;
import it.talnolia.mobile.n21.network.request.StripeCreateCustomerRequest;
import it.talnolia.mobile.n21.network.request.TermSearch;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.network.request.VideoSearchRequest;
import it.talnolia.mobile.n21.network.response.BaseResponse;
import it.talnolia.mobile.n21.network.response.LinkResponse;
import it.talnolia.mobile.n21.network.response.OpenCounters;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface NetworkInterface {

    /**
     * A null uid makes Retrofit throw IllegalArgumentException when the request is built, because
     * path values must not be null; the same holds for every path parameter here.
     */
    @GET("user/{uid}")
    Call<User> getUserById(@Path("uid") Integer uid);

    /**
     * Finds a user by a string code instead of a numeric uid; the code is URL-encoded into the
     * segment.
     */
    @GET("user/amway/{code}")
    Call<User> getSingleUserForRegalo(@Path("code") String code);

    /**
     * The add, remove and gift methods and getCarrello address the cart by user id, and each
     * expects an Ntsorder back.
     */
    @POST("ntsorder/user/cart/{uid}/add")
    Call<Ntsorder> postAddProdottoAlCarrello(@Path("uid") Integer uid, @Body Prodotto body);

    @POST("ntsorder/user/cart/{uid}/remove")
    Call<Ntsorder> postRemoveProdottoAlCarrello(@Path("uid") Integer uid, @Body Ntsitem body);

    @POST("ntsorder/user/cart/{uid}/gift")
    Call<Ntsorder> sendOmaggio(@Path("uid") Integer uid, @Body OmaggioRequest body);

    @GET("ntsorder/user/cart/{uid}")
    Call<Ntsorder> getCarrello(@Path("uid") Integer uid);

    /**
     * Addressed by cart id cid rather than user id, with the whole Ntsorder sent as the body.
     */
    @PUT("ntsorder/{cid}")
    Call<Ntsorder> putCarrello(@Path("cid") Integer cid, @Body Ntsorder body);

    @POST("ntsorder/action/pay")
    Call<Ntsorder> postCompraDaCarrello(@Body Ntsorder body);

    /**
     * Card delete and make-default post the StripeCard as the body and read the reply as a
     * StripeCard list; the paymentmethod endpoints further down use the same shape.
     */
    @POST("user/{uid}/card/delete")
    Call<List<StripeCard>> postDeleteCard(@Path("uid") Integer uid, @Body StripeCard body);

    @POST("user/{uid}/card/makedefault")
    Call<List<StripeCard>> postPreferredCard(@Path("uid") Integer uid, @Body StripeCard body);

    @POST("user/login")
    Call<User> postLogin(@Body LoginRequest loginRequest);

    @POST("user/resetpwd")
    Call<BaseResponse> postResetPsw(@Body ResetPswRequest body);

    @POST("user/tcaccept")
    Call<User> acceptTermini();

    @PUT("user/{uid}")
    Call<User> putProfilo(@Path("uid") Integer uid, @Body User user);

    @GET("user/{uid}/digitalcontent")
    Call<List<Digitalcontent>> getFiles(@Path("uid") Integer uid);

    /**
     * Month and year both go through toString, so month 3 becomes the segment "3", not "03"; year
     * is a String and is inserted as given.
     */
    @GET("user/bonus/{uid}/{month}/{year}")
    Call<Bonus> getDataByMonth(@Path("uid") Integer uid, @Path("month") Integer month, @Path("year") String year);

    @GET("event/tickets/{eid}")
    Call<List<Prodotto>> getProdotti(@Path("eid") Integer eid);

    @GET("taxonomy/menu")
    Call<List<Taxonomy>> getTaxonomy();

    @GET("videotaxonomy")
    Call<List<VideoTaxonomy>> getVideotaxonomy();

    @GET("product/taxonomy/{id}")
    Call<List<Prodotto>> getProdottiPerTaxonomy(@Path("id") Integer id);

    @POST("product/text/search")
    Call<List<Prodotto>> postSearchProdotto(@Body SearchProductRequest searchProductRequest);

    /**
     * searchProduct and searchDownlineUsers send the same TermSearch body but scope the search to
     * uid under different paths.
     */
    @POST("product/gift/foruid/{uid}/search")
    Call<List<Prodotto>> searchProduct(@Path("uid") Integer uid, @Body TermSearch termSearch);

    @POST("user/downline/{uid}/search")
    Call<List<User>> searchDownlineUsers(@Path("uid") Integer uid, @Body TermSearch termSearch);

    @GET("product/featured")
    Call<List<Prodotto>> getVetrina();

    @GET("event/future")
    Call<List<InfoEvent>> getProssimiEventi();

    @GET("leader")
    Call<List<Leader>> getLeaders();

    @GET("news")
    Call<List<News>> getNews();

    @GET("event/{eid}")
    Call<InfoEvent> getInfoEventoByEid(@Path("eid") Integer eid);

    @GET("open/upcoming")
    Call<List<Open>> getOpens();

    /**
     * Type t with x 0 and y 20 produces open/upcoming/t/range/0/20; the server decides what x and
     * y bound.
     */
    @GET("open/upcoming/{type}/range/{x}/{y}")
    Call<List<Open>> getOpenPaginati(
            @Path("type") String type,
            @Path("x") Integer x,
            @Path("y") Integer y);

    @GET("open/upcoming/count")
    Call<OpenCounters> getOpenCounters();

    @POST("open/search")
    Call<List<Open>> postOpensFiltrati(@Body SearchRequest searchRequest);

    @GET("pnr/event/{eid}/user/{uid}")
    Call<List<Pnr>> getPnrAcquistati(@Path("eid") Integer eid, @Path("uid") Integer uid);

    /**
     * Sends the whole Ntsorder and reads the reply into StripeSetupIntent, the same type that
     * getStripeSetupIntent uses for its user-scoped endpoint.
     */
    @POST("ntsorder/payment/intent")
    Call<StripeSetupIntent> getStripePaymentIntent(@Body Ntsorder body);

    @POST("video/search")
    Call<List<Video>> searchVideo(@Body VideoSearchRequest body);

    /**
     * The pnr code is a String placed in the path, and the reply is read as a LinkResponse.
     */
    @GET("pnr/{pnr}/link")
    Call<LinkResponse> getLinkEventoDigitale(@Path("pnr") String pnr);

    @GET("attach/modules")
    Call<List<Modulo>> getModulistica();

    @GET("user/cards/{uid}")
    Call<List<StripeCard>> getUserCards(@Path("uid") Integer uid);

    /**
     * The DELETE carries only the id in the path and expects the removed Address back.
     */
    @DELETE("address/{id}")
    Call<Address> deleteAddress(@Path("id") Integer id);

    @POST("address")
    Call<Address> postAddress(@Body Address body);

    /**
     * The body chooses the preferred address; no id goes in the path.
     */
    @PUT("address/preferred")
    Call<Address> putPreferredAddress(@Body Address body);

    /**
     * The range 0 to 100 is fixed in the path, so only uid varies and callers cannot page;
     * getTickets, getCondivisioni and getComuniPerProvincia work the same way with their own fixed
     * bounds.
     */
    @GET("address/filter/uid/{uid}/range/0/100")
    Call<List<Address>> getAllAddress(@Path("uid") Integer uid);

    @GET("ticket/filter/uid/{uid}/range/0/100")
    Call<List<Ticket>> getTickets(@Path("uid") Integer uid);

    /**
     * Takes no parameters and reads the reply as a BaseResponse.
     */
    @GET("app/status")
    Call<BaseResponse> checkAppVersion();

    @GET("{trackname}")
    @Streaming
    Call<ResponseBody> downloadTrack(@Path("trackname") String trackname);

    // url completo, diverso dalla baseurl

    @GET("")
    Call<ResponseBody> downloadFile(@Url String img);

    /**
     * The annotation key id, not the Java name trackid, decides which segment is filled.
     */
    @GET("track/{id}")
    Call<Track> getTrackById(@Path("id") Integer trackid);

    @POST("trackseek/update")
    Call<Track> postTrackSeek(@Body Trackseek trackseek);

    /**
     * The tid segment comes from trackid; vendorId is a String and is URL-encoded like the other
     * values.
     */
    @GET("trackseek/{uid}/{tid}/{vendorid}")
    Call<Trackseek> getTrackSeek(@Path("uid") Integer uid, @Path("tid") Integer trackid, @Path("vendorid") String vendorId);

    @POST("track")
    Call<Track> postTrack(@Body Track track);

    @POST("playlist/create")
    Call<Playlist> postPlaylist(@Body Playlist playlist);

    @DELETE("playlist/{id}")
    Call<Playlist> deletePlaylist(@Path("id") Integer id);

    /**
     * Unlike the fixed-range lists, start and stop come from the caller: uid 7 with 0 and 20 gives
     * playlist/filter/uid/7/range/0/20.
     */
    @GET("playlist/filter/uid/{uid}/range/{start}/{stop}")
    Call<List<Playlist>> getAllPlayLists(@Path("uid") Integer uid, @Path("start") Integer start, @Path("stop") Integer stop);

    /**
     * The whole reordered Playlist is sent as the body to the sortall path of that id.
     */
    @POST("playlist/{id}/sortall")
    Call<Playlist> postSortedPlaylist(@Path("id") Integer id, @Body Playlist playlist);

    /**
     * Guest login takes a ShareLoginRequest and returns a Share rather than a User.
     */
    @POST("share/login")
    Call<Share> postLoginOspite(@Body ShareLoginRequest shareLoginRequest);

    @GET("share/{id}/tracks")
    Call<List<Track>> getShareDetails(@Path("id") Integer id);

    @GET("track/{uid}/sharable")
    Call<List<Track>> getTracksCondivisibili(@Path("uid") Integer uid);

    @GET("share/filter/uid/{uid}/range/0/1000")
    Call<List<Share>> getCondivisioni(@Path("uid") Integer uid);

    @GET("province")
    Call<List<Province>> getAllProvince();

    /**
     * Comuni are filtered by pid, with the range fixed at 0 to 1000.
     */
    @GET("comuni/filter/pid/{pid}/range/0/1000")
    Call<List<Comune>> getComuniPerProvincia(@Path("pid") Integer pid);

    @GET("user/{uid}/paymentintent")
    Call<StripeSetupIntent> getStripeSetupIntent(@Path("uid") Integer uid);

    /**
     * Adding a card returns the updated User, not the card list that the delete and default
     * endpoints return.
     */
    @POST("user/card/add")
    Call<User> postAddCard(@Body StripeCreateCustomerRequest req);

    /**
     * The parameter named scontoRequest carries an AppTicketPurchaseRequest, and the reply is read
     * only as a BaseResponse.
     */
    @POST("ntsorder/app/oneclickpurchase")
    Call<BaseResponse> postAcquistoBiglietti(@Body AppTicketPurchaseRequest scontoRequest);

    @POST("track/mediashare")
    Call<Share> postMediaShare(@Body MediaShareRequest shareRequest);
    /**
     * The id segment is filled from gid, and the tracks to add travel in the ShareAddTrackRequest
     * body.
     */
    @POST("share/{id}/add")
    Call<Share> addTracksToShare(@Path("id") Integer gid, @Body ShareAddTrackRequest shardAddRequest);

    /**
     * The payment-method endpoints mirror the card endpoints above, with the same StripeCard list
     * type, under paymentmethod paths.
     */
    @GET("user/paymentmethods/{uid}")
    Call<List<StripeCard>> getUserCardsPaymentMethod(@Path("uid") Integer uid);

    @POST("user/paymentmethod/add")
    Call<User> postAddPaymentMethod(@Body StripeAddPaymentMethod req);

    @POST("user/{uid}/paymentmethod/delete")
    Call<List<StripeCard>> postDeletePaymentMethodCard(@Path("uid") Integer uid, @Body StripeCard body);

    @POST("user/{uid}/paymentmethod/makedefault")
    Call<List<StripeCard>> postPreferredPaymentMethod(@Path("uid") Integer uid, @Body StripeCard body);

    /**
     * imei is a String path segment next to uid, so offline content is fetched for each pair of
     * user and device value.
     */
    @GET("album/offline/{uid}/{imei}")
    Call<List<OfflineContent>> getOfflineContent(@Path("uid") Integer uid, @Path("imei") String imei);

}
