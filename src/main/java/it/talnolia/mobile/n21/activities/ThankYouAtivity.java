/*
 * Thank-you screen shown after a payment: it keeps NavBaseActivity's header with a back button and
 * the cart title, and fills container with one centred text view.
 */
package it.talnolia.mobile.n21.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.talnolia.mobile.n21.R;

/**
 * Shown after a successful payment of the cart.
 */
public class ThankYouAtivity extends NavBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBack();
        headerTitle.setText(getString(R.string.carrello));
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.grazie_acquisto);
        // With MATCH_PARENT on both axes and centre gravity, the message sits in the middle of the
        // whole container area.
        container.addView(message, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
}
