/*
 * Shows one event ticket for a booking. onCreate closes the screen unless both a Pnr and a Ticket
 * parcelable are in the intent. setContent then fills the event fields, draws an EAN-13 barcode
 * from the PNR code plus a computed check digit, and shows the guest's name and role. For an
 * available digital event the address is hidden and a button appears that requests a link for the
 * PNR and opens it.
 */
package it.talnolia.mobile.n21.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Pnr;
import it.talnolia.mobile.n21.dao.Ticket;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.response.LinkResponse;

import java.text.ParseException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingleTicketActivityNav extends NavBaseActivity {

    /**
     * Keys for the Pnr and Ticket parcelable extras that onCreate requires.
     */
    public static final String PNR = "pnr";
    public static final String TICKET = "ticket";

    public static final String NOME_EVENTO = "nomeEvento";
    public static final String DATA = "data";
    public static final String ADDRESS = "address";

    private AppCompatTextView pnr;
    private AppCompatTextView nomeCognome;
    private AppCompatTextView evento;
    private AppCompatTextView data;
    private AppCompatTextView address;
    private AppCompatTextView descrizione;
    private RelativeLayout accediButton;

    private ImageView barCode;

    private Pnr pnrVal;
    private Ticket ticket;

    private AppCompatTextView ruolo;
    private AppCompatTextView luogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_single_ticket, container);

        bind();
        setBack();

        // A missing extra closes the screen before setContent runs, so setContent uses pnrVal and
        // ticket without null checks.
        if (getIntent().getExtras() == null || getIntent().getExtras().getParcelable(PNR) == null || getIntent().getExtras().getParcelable(TICKET) == null) {
            finish();
        } else {
            pnrVal = getIntent().getExtras().getParcelable(PNR);
            ticket = getIntent().getExtras().getParcelable(TICKET);
            headerTitle.setText(getString(R.string.biglietti_eventi));
            setContent();
        }
    }

    private void bind() {
        pnr = findViewById(R.id.pnr);
        nomeCognome = findViewById(R.id.nomeCognome);
        data = findViewById(R.id.data);
        address = findViewById(R.id.address);
        accediButton = findViewById(R.id.accediButton);
        evento = findViewById(R.id.evento);
        ruolo = findViewById(R.id.ruolo);
        barCode = findViewById(R.id.barCode);
        descrizione = findViewById(R.id.descrizione);
        luogo = findViewById(R.id.luogo);

        ViewGroup.LayoutParams lpButton = accediButton.getLayoutParams();
        // The access button is sized to 45% of the screen width, e.g. 486 px on a 1080 px wide
        // display.
        lpButton.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.45f);
        accediButton.setOnClickListener(v -> getDigitalLink(pnrVal.getPnr()));
    }

    /**
     * Asks the server for a digital event's link, passing the PNR code as the id, and opens it
     * with openUrl on success; errors and failures go to the base class's reporting methods.
     */
    private void getDigitalLink(String idEvento) {
        Call<LinkResponse> eventoResponseCall = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getLinkEventoDigitale(idEvento);
        showProgressHud();
        eventoResponseCall.enqueue(new Callback<LinkResponse>() {
            @Override
            public void onResponse(Call<LinkResponse> call, Response<LinkResponse> response) {
                // Skips UI work when the response arrives after the activity has closed.
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();

                    if (response.isSuccessful()) {
                        openUrl(response.body().getLink(), false); }
                    else {
                        showResponseError(response, null); }
                }
            }

            @Override
            public void onFailure(Call<LinkResponse> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    private void setContent() {
        data.setText(ticket.getFormatdate());
        luogo.setText(ticket.getEventvenueOrDigitalLabel());
        luogo.setTextColor(ContextCompat.getColor(getBaseContext(), ticket.isDigitalEvent() ? R.color.red_app : R.color.dark_blueapp));
        address.setText(ticket.getEventaddrOrInfoDigitalEvent());
        evento.setText(ticket.getEventname());
        descrizione.setText(ticket.getDescr());

        boolean eventoDigitaleDisponibile = ticket.eventoDigitaleDisponibile();
        // When the digital event is available, the access button takes the address's place;
        // otherwise the address shows and the button is gone.
        address.setVisibility(eventoDigitaleDisponibile ? View.GONE : View.VISIBLE);
        accediButton.setVisibility(eventoDigitaleDisponibile ? View.VISIBLE : View.GONE);

        // Calcolo dimensioni
        int width = getResources().getDisplayMetrics().widthPixels -
                (getResources().getDimensionPixelSize(R.dimen.logo_margins) * 2);
        float ratio = 0.45f;
        int height = (int) (width * ratio);

        String pnrCode = pnrVal.getPnr();
        String ean = null;
        try {
            // The PNR code supplies the first 12 digits and the computed check digit the 13th,
            // giving the full value that ZXing encodes as EAN-13.
            ean = pnrCode + getEAN13CheckDigit(pnrCode);
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(ean, BarcodeFormat.EAN_13, width, height);
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bitmap = encoder.createBitmap(matrix);
            barCode.setImageBitmap(bitmap);

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Without a logged user the screen closes instead of showing guest details.
        if (userLogged != null) {
            nomeCognome.setText(pnrVal.getGuestname());
            pnr.setText(pnrVal.getPnr());
            ruolo.setText(pnrVal.getGuestrole());
            // Guests (isOspite) get the red role background; everyone else gets dark blue.
            ruolo.setBackgroundColor(ContextCompat.getColor(getBaseContext(), !pnrVal.isOspite() ? R.color.dark_blueapp : R.color.red_app));
        } else {
            finish();
        }
    }

    /**
     * Computes the EAN-13 check digit of the first 12 characters of s, which must be digits. Even
     * positions weigh 1 and odd positions weigh 3, and the digit is 10 minus the total modulo 10.
     * Example: 123456789012 totals 92, remainder 2, so the check digit is 8.
     */
    private static String getEAN13CheckDigit(String s) throws ParseException {
        int weightedTotal = 0;
        for (int i = 0; i < 12; i++) {
            weightedTotal += Long.parseLong(String.valueOf(s.charAt(i))) * ((i % 2 == 0) ? 1 : 3);
        }
        int remainder = weightedTotal % 10;
        // Without this branch a remainder of 0 would yield "10", which is not a single digit.
        if (remainder == 0) {
            return "0";
        } else {
            return Long.toString(10 - remainder);
        }
    }
}
