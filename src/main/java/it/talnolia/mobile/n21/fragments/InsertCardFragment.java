package it.talnolia.mobile.n21.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import it.talnolia.mobile.n21.R;

/**
 * Dialog per l'inserimento di una carta di pagamento
 */
public class InsertCardFragment extends DialogFragment {

    private CardInputWidget mCardInputWidget;
    private Button insertCardButton;
    private static final String ADD_CARD_DIALOG = "item_count";

    private static Listener mListener;

    /**
     * The listener is kept in a static field, so the most recent call decides who receives the
     * card. onDetach clears it, unless a newer dialog has replaced the detached one.
     */
    public static void showAddCardFragment(@NonNull FragmentManager fragmentManager, Listener listener) {
        mListener = listener;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(ADD_CARD_DIALOG);
        // Any dialog already shown under the same tag is removed in the same transaction that
        // show() commits, so at most one card dialog is on screen.
        if (prev != null) {
            ft.remove(prev);
        }

        DialogFragment newCardDialog = new InsertCardFragment();
        newCardDialog.show(ft, ADD_CARD_DIALOG);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_card_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        mCardInputWidget = view.findViewById(R.id.card_input_widget);
        insertCardButton = view.findViewById(R.id.insertCardButton);
        // With postal code disabled, the widget asks only for number, expiry and CVC.
        mCardInputWidget.setPostalCodeEnabled(false);

        insertCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Card card = mCardInputWidget.getCard();
                // getCard() returns null while the input is incomplete or invalid, so the dialog
                // stays open until a usable card is entered.
                if (card != null && mListener != null) {
                    mListener.onAddClicked(card);
                    dismiss();
                }
            }
        });
    }



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }


    /**
     * Alla disconnessione setto il listener a null, se nessun nuovo dialog ha preso il posto di questo
     */
    @Override
    public void onDetach() {
        Fragment shown = getParentFragmentManager().findFragmentByTag(ADD_CARD_DIALOG);
        if (shown == null || shown == this) mListener = null;
        super.onDetach();
    }

    public interface Listener {
        void onAddClicked(Card card);
    }

}
