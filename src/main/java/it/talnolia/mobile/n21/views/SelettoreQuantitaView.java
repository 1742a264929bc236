/*
 * A quantity stepper that keeps a count starting at 1, with add and remove buttons that change it,
 * show it in a text view and report the new value to a listener. Setup follows the same
 * construction paths as the other compound views: it runs immediately for code-built views and in
 * onFinishInflate for XML-inflated ones. The buttons change nothing until a listener is set, and
 * setQnt lets callers seed the count.
 */
package it.talnolia.mobile.n21.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.talnolia.mobile.n21.R;

public class SelettoreQuantitaView extends LinearLayout {

    /**
     * The text view is not updated with this initial value until setQnt or a button press writes
     * it.
     */
    private Integer qnt = 1;
    private TextView addButton, removeButton;
    private TextView qntyValue;
    private LinearLayout selettoreLayout;
    private SelettoreQuantitaViewListener listener;

    public SelettoreQuantitaView (Context context) {
        super(context);
        init(false);
    }

    public SelettoreQuantitaView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
    }

    private void init(boolean fromXML) {
        this.setOrientation(VERTICAL);
        inflate(getContext(), R.layout.selettore_quantita_layout, this);
        if (!fromXML) {
            setUpView();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setUpView();
    }

    private void setUpView() {
        bindViews();
        setListeners();
    }

    private void setListeners() {
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap leaves both the count and the text unchanged.
                if (listener != null) {
                    qnt++;
                    qntyValue.setText("" + qnt);
                    // The listener receives the incremented value; for example, a count of 1 is
                    // reported as 2.
                    listener.onAdd(qnt);
                }
            }
        });

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // quantity never drops below 1
                    qnt--;
                    // At 1, the decrement gives 0, which is clamped back to 1, and onRemove is
                    // still called with 1.
                    qnt = Math.max(1, qnt);
                    qntyValue.setText("" + qnt);
                    listener.onRemove(qnt);
                }
            }
        });
    }

    private void bindViews() {
        addButton = findViewById(R.id.addButton);
        qntyValue = findViewById(R.id.qntyValue);
        selettoreLayout = findViewById(R.id.selettoreLayout);

        removeButton = findViewById(R.id.removeButton);
    }

    public void setListener(SelettoreQuantitaViewListener listener) {
        this.listener = listener;
    }

    public int getQnt() {
        return qnt;
    }

    /**
     * Null resets the count to 1; other values are stored without the lower bound of 1. This must
     * run after the views are bound, since it writes to qntyValue.
     */
    public void setQnt(Integer qnt) {
        this.qnt = qnt == null ? 1 : qnt;
        qntyValue.setText(""+this.qnt);
    }

    public interface SelettoreQuantitaViewListener {
        void onAdd(int quantita);
        void onRemove(int quantita);
    }
}
