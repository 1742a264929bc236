/*
 * Displays a product or event card with a square cover image, title, author, optional price and
 * HTML description, plus a trash icon whose taps are forwarded to a listener. The constructors
 * inflate the layout into this view; the child views are looked up and wired either straight away
 * (when built in code) or in onFinishInflate (when built from XML). Each setContent overload then
 * fills the shared child views from a Prodotto or an InfoEvent, and callers may call them
 * repeatedly on the same view.
 */
package it.talnolia.mobile.n21.views;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.User;

public class ProdottoView extends LinearLayout {
    private TextView autore, prezzo, titolo, descrizione;
    private ImageView immagineProdotto, cestino;

    public ProdottoViewListener getListener() {
        return listener;
    }

    public void setListener(ProdottoViewListener listener) {
        this.listener = listener;
    }

    private ProdottoViewListener listener;

    public ProdottoView (Context context) {
        super(context);
        init(false);
    }

    public ProdottoView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
    }

    /**
     * When built from XML, the children are bound later in onFinishInflate. Code-built views get
     * no onFinishInflate call, so they must be set up here, or every field would stay null.
     */
    private void init(boolean fromXML) {
        this.setOrientation(VERTICAL);
        inflate(getContext(), R.layout.prodotto_view, this);
        if (!fromXML) {
            setUpView();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setUpView();
    }

    /**
     * Hides price and description, hides the author for tickets, and fills the author text only
     * for BSM products, preferring the formatted author list over the single author.
     */
    public void setContent(Prodotto prodotto) {
        Glide.with(getContext()).load(prodotto.getImgUrl())
                .placeholder(R.drawable.placeholder).into(immagineProdotto);
        autore.setVisibility(prodotto.isTicket() ? GONE : VISIBLE);
        prezzo.setVisibility(GONE);
        descrizione.setVisibility(GONE);
        if(prodotto.isBSM()) {
            if (prodotto.hasAuthors()) {
                autore.setText(prodotto.getAutoriFormattati());
            } else {
                autore.setText(prodotto.getAuthor());
            }
        } else {
            // A recycled row must not keep the previous product's author.
            autore.setText(null);
        }
        titolo.setText(prodotto.getName());
    }

    public void setContent(Prodotto prodotto, boolean showPrezzo, boolean showDescrizione, User user) {
        Glide.with(getContext()).load(prodotto.getImgUrl())
                .placeholder(R.drawable.placeholder).into(immagineProdotto);
        autore.setVisibility(prodotto.isTicket() ? GONE : VISIBLE);
        prezzo.setVisibility(showPrezzo ? VISIBLE : GONE);
        // Tickets skip both setText calls, so their price and author text are left as they were;
        // the author is hidden for tickets anyway.
        if(!prodotto.isTicket()) {
            prezzo.setText(prodotto.getCostoEventoFormattatoConPrezzoBarrato(user));
            if (prodotto.hasAuthors()) {
                autore.setText(prodotto.getAutoriFormattati());
            } else {
                autore.setText(prodotto.getAuthor());
            }
        }
        // The description appears only when the caller asks for it and the product actually has
        // one.
        boolean shouldShowDescrizione = showDescrizione && prodotto.hasDescription();
        descrizione.setVisibility(shouldShowDescrizione ? VISIBLE : GONE);
        if (shouldShowDescrizione) {
            // API 24 introduced the flags overload of Html.fromHtml; older devices fall back to
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                descrizione.setText(Html.fromHtml(prodotto.getDescription(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                descrizione.setText(Html.fromHtml(prodotto.getDescription()));
            }
        }
        titolo.setText(prodotto.getName());
    }

    /**
     * Uses the event cover and name; price and author are hidden, and the description's visibility
     * is left unchanged.
     */
    public void setContent(InfoEvent event) {
        Glide.with(getContext()).load(event.getEventCover())
                .placeholder(R.drawable.placeholder).into(immagineProdotto);
        prezzo.setVisibility(GONE);
        autore.setVisibility(GONE);
        titolo.setText(event.getName());
    }

    /**
     * Nothing in this class hides the trash icon again once it is shown.
     */
    public void showCestino() {
        cestino.setVisibility(VISIBLE);
    }

    private void setUpView() {
        bindViews();
        cestino.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a listener is set.
                if(listener != null) {
                    listener.removeProdotto();
                }
            }
        });
    }

    private void bindViews() {
        immagineProdotto = findViewById(R.id.immagineProdotto);
        titolo = findViewById(R.id.titolo);
        autore = findViewById(R.id.autore);
        prezzo = findViewById(R.id.prezzo);
        cestino = findViewById(R.id.cestino);
        descrizione = findViewById(R.id.descrizione);

        // square image sized to 70% of the screen width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float percLarghezza = 0.70f;
        // For example, a screen 1080 px wide gives (int)(1080 × 0.70) = 756, so the image becomes
        // 756 × 756 px.
        int imgSize = (int) (displayMetrics.widthPixels * percLarghezza);

        // This edits the layout params created by inflation, so it relies on the image already
        // having them.
        immagineProdotto.getLayoutParams().width = imgSize;
        immagineProdotto.getLayoutParams().height = imgSize;
    }

    /**
     * Notified when the trash icon is tapped.
     */
    public interface ProdottoViewListener {
        void removeProdotto();
    }
}
