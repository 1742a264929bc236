package it.talnolia.mobile.n21.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.LoginActivityNav;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

public class LoginTest extends AppTestCase {

    @Test
    public void logsInStoresLibraryAndOpensHome() {
        loadData("data/session.json");
        LoginActivityNav login = open(LoginActivityNav.class);
        ((EditText) login.findViewById(R.id.emailTextInput)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.pswextInput)).setText("Segreta1");
        login.findViewById(R.id.accediButton).performClick();

        next(login, HomeActivity.class);
        User user = SharedPreferencesManager.getInstance().getUserLogged(app());
        assertEquals("Anna", user.getFname());
        assertFalse(RealmManager.getInstance().getAlbumsByUid(user.getId()).isEmpty());
    }
}
