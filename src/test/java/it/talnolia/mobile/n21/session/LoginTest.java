/*
 * Robolectric tests of the user's login form, password recovery, and how a server's error body is
 * turned into a message, using the data/session.json fixture. The accedi() and recupera() helpers
 * fill in a form, click its button and idle. Each outcome is read from the alert text, the stored
 * user, or noDialogShown(), which shows that no request was sent.
 */
package it.talnolia.mobile.n21.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.LoginActivityNav;
import it.talnolia.mobile.n21.activities.RecuperaPswActivityNav;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** J2 log in, J3 recover the password, and how the app shows a server's error body. */
public class LoginTest extends SessionTestCase {

    @Test
    public void logsInStoresLibraryAndOpensHome() {
        loadData("data/session.json");
        LoginActivityNav login = open(LoginActivityNav.class);
        ((EditText) login.findViewById(R.id.emailTextInput)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.pswextInput)).setText("Segreta1");
        login.findViewById(R.id.accediButton).performClick();

        // next() requires that the login started the Home screen.
        next(login, HomeActivity.class);
        User user = SharedPreferencesManager.getInstance().getUserLogged(app());
        assertEquals("Anna", user.getFname());
        // The login also fetches the user's library and stores it in Realm under their id.
        assertFalse(RealmManager.getInstance().getAlbumsByUid(user.getId()).isEmpty());
    }

    @Test
    public void theFormRefusesABadEmailOrNoPasswordAndTheServerWrongCredentials() {
        loadData("data/session.json");
        LoginActivityNav login = open(LoginActivityNav.class);
        TextInputLayout email = login.findViewById(R.id.emailLayout), password = login.findViewById(R.id.input_layout_password);

        // "anna@" has no domain, so the form rejects it before sending anything.
        accedi(login, "anna@", "Segreta1");
        assertEquals("Email non valida", email.getError().toString());
        accedi(login, "anna@example.com", "");
        // A valid email clears the earlier error, and the error moves to the empty password field.
        assertNull(email.getError());
        assertEquals("Campo obbligatorio", password.getError().toString());
        // Both checks fail in the form itself, so no request is made and no progress dialog
        // appears.
        assertTrue("no request, so no progress HUD", noDialogShown());

        accedi(login, "anna@example.com", "Sbagliata1");
        assertTrue(texts(alert()).contains("Email o password non corretti"));
        // When the server refuses the credentials, no user is stored.
        assertNull(SharedPreferencesManager.getInstance().getUserLogged(app()));
    }

    @Test
    public void anUndecodableErrorBodyShowsTheUncodedError() {
        LoginActivityNav login = open(LoginActivityNav.class);
        // An HTML body from a 502 cannot be decoded as the app's error format.
        Response<User> gateway = Response.error(502, ResponseBody.create(MediaType.parse("text/html"), "<html><body>Bad Gateway</body></html>"));
        login.showResponseError(NetworkErrorHandler.getInstance().decodeError(gateway), null);
        // The undecodable body falls back to the generic uncoded-error message.
        assertTrue(texts(alert()).contains("Errore non codificato"));
    }

    @Test
    public void recoversThePasswordOfARegisteredEmail() {
        loadData("data/session.json");
        LoginActivityNav login = open(LoginActivityNav.class);
        login.findViewById(R.id.pswDimenticata).performClick();
        RecuperaPswActivityNav recupera = next(login, RecuperaPswActivityNav.class);

        recupera(recupera, "anna@example.com");
        AlertDialog answer = alert();
        assertTrue(texts(answer).contains("Recupero password"));
        // The alert shows the text of the server's reply.
        assertTrue(texts(answer).contains("Accepted"));
        press(answer, DialogInterface.BUTTON_POSITIVE);
        // The positive button closes the recovery screen.
        assertTrue(recupera.isFinishing());
    }

    @Test
    public void recoverySendsNothingForAMalformedEmailAndShowsTheServersRefusal() {
        loadData("data/session.json");
        RecuperaPswActivityNav recupera = open(RecuperaPswActivityNav.class);

        recupera(recupera, "anna@example");
        // An email without a top-level domain is refused locally, so no request is sent.
        assertTrue("no request, so no progress HUD", noDialogShown());

        recupera(recupera, "nessuno@example.com");
        assertTrue(texts(alert()).contains("Nessun account registrato con questa email"));
        // An email the server does not know gets the server's message, and the screen stays open
        // so it can be corrected.
        assertFalse(recupera.isFinishing());
    }

    private static void accedi(LoginActivityNav login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailTextInput)).setText(email);
        ((EditText) login.findViewById(R.id.pswextInput)).setText(password);
        login.findViewById(R.id.accediButton).performClick();
        idle();
    }

    private static void recupera(RecuperaPswActivityNav recupera, String email) {
        ((EditText) recupera.findViewById(R.id.emailTextInput)).setText(email);
        recupera.findViewById(R.id.recuperaButton).performClick();
        idle();
    }
}
