/*
 * Turns the error body of a failed Retrofit response into an ErrorObject, using the body converter
 * registered on the Retrofit instance held by NetworkManager. errorHandler pushes the status code
 * and the decoded object to a NetWorkErrorInterface listener, while decodeError returns the object
 * directly. Both fall back to an ErrorObject with a fixed message when conversion throws
 * IOException. One shared instance is created on the first getInstance call and reused afterwards.
 */
package it.talnolia.mobile.n21.network;

import it.talnolia.mobile.n21.network.response.ErrorObject;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class NetworkErrorHandler<T> {

    /**
     * Raw type, so the one shared instance serves responses of any body type.
     */
    private static NetworkErrorHandler instance;

    private NetworkErrorHandler() {
    }

    public static NetworkErrorHandler getInstance(){
        if(instance==null){
            instance = new NetworkErrorHandler();
        }
        return instance;
    }

    public void errorHandler(Response<T> response, NetWorkErrorInterface callerListener){
        Converter<ResponseBody, ErrorObject> converterErrorObj =
                NetworkManager.getInstance().getRetrofit().responseBodyConverter(ErrorObject.class, new Annotation[0]);

        try {
            ErrorObject errorObj = converterErrorObj.convert(response.errorBody());
            callerListener.decodeNetWorkErrorListener(response.code(), errorObj);


        } catch (IOException e) {
            // On IOException the listener gets the same fallback as decodeError.
            e.printStackTrace();
            callerListener.decodeNetWorkErrorListener(response.code(), new ErrorObject("Errore non codificato"));
        }
    }

    public ErrorObject decodeError(Response<T> response){
        Converter<ResponseBody, ErrorObject> converterErrorObj =
                NetworkManager.getInstance().getRetrofit().responseBodyConverter(ErrorObject.class, new Annotation[0]);
        try {
            return converterErrorObj.convert(response.errorBody());

        } catch (IOException e) {
            e.printStackTrace();

        }
        return new ErrorObject("Errore non codificato");
    }
}
