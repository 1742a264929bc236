/*
 * Lists Open items in two row styles, chosen per item by isOffline. Offline rows show code, date
 * and time, venue and address. Online rows show date, start time, meeting type and optional flyer
 * and description buttons. getItemViewType returns the layout resource id itself,
 * onCreateViewHolder inflates that id and picks the matching holder, and onBindViewHolder
 * dispatches on the holder class. Every click goes to the one OpenListeners given to the
 * constructor, carrying the Open at the clicked row, and the static diff callback is shared by all
 * instances.
 */
package it.talnolia.mobile.n21.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Open;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OpenAdapter extends ListAdapter<Open, RecyclerView.ViewHolder> {

    /**
     * Items match by id; contents count as equal only for the same instance, so an item that comes
     * again from the server is rebound with its data.
     */
    private static DiffUtil.ItemCallback<Open> diffCallback = new DiffUtil.ItemCallback<Open>() {
        @Override
        public boolean areItemsTheSame(@NonNull Open oldItem, @NonNull Open newItem) {
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Open oldItem, @NonNull Open newItem) {
            return oldItem == newItem;
        }
    };

    @Override
    public void submitList(@Nullable List<Open> list) {
        // The copy lets a caller that mutates and resubmits the same list still trigger a diff,
        // instead of being ignored as the same instance.
        super.submitList(list == null ? null : new ArrayList<>(list));
    }

    /**
     * May be null; every click handler checks it before calling.
     */
    private OpenListeners listener;

    public OpenAdapter(OpenListeners listener) {
        super(diffCallback);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position)
    {
        Open open = getItem(position);
        // The layout id doubles as the view type, so onCreateViewHolder can inflate viewType
        // directly; an item whose isOffline value changes moves to the other holder type.
        return open.isOffline() ? R.layout.open_row_layout : R.layout.open_online_row;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(viewType, parent, false);
        switch (viewType)
        {
            case R.layout.open_row_layout : return new OfflineViewHolder(v);
            case R.layout.open_online_row: return new OnlineViewHolder(v);
            // Reached only if a view type other than the two layouts returned by getItemViewType
            // comes in.
            default: throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Matches the holder class built in onCreateViewHolder; a holder of any other class would
        // be left unbound.
        if (holder instanceof OnlineViewHolder)
        {
            ((OnlineViewHolder)holder).setContent(getItem(position));
        }
        else if (holder instanceof  OfflineViewHolder)
        {
            ((OfflineViewHolder)holder).setContent(getItem(position));
        }
    }

    public class OfflineViewHolder extends RecyclerView.ViewHolder
    {
        AppCompatTextView nome;
        AppCompatTextView data;
        AppCompatTextView luogo;
        AppCompatTextView indirizzoOpen;
        ImageView navImg;


        public OfflineViewHolder(@NonNull View itemView) {
            super(itemView);
            nome = itemView.findViewById(R.id.sigla);
            data = itemView.findViewById(R.id.dataOpen);
            luogo = itemView.findViewById(R.id.luogoOpen);
            indirizzoOpen = itemView.findViewById(R.id.indirizzoOpen);
            navImg = itemView.findViewById(R.id.navImg);
            navImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skips clicks that arrive while the row has no adapter position, such as
                    // during a pending update.
                    if(listener == null || getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    Open open = getItem(getAdapterPosition());
                    listener.openNavigatoreOLink(open);
                }
            });
        }

        public void setContent(Open open)
        {
            nome.setText(open.getProvinciaECodice());
            // Offline rows put weekday, date and time on one line, while online rows split date
            // and time across two views.
            data.setText(Utils.dateFormatter("EEEE dd/MM/yyyy HH:mm", open.getOpendate()));
            // getVenue is dereferenced without a check, so every offline Open has to carry a
            // venue.
            luogo.setText(open.getVenue().getName());
            indirizzoOpen.setText(open.getIndirizzo());
        }
    }

    public class OnlineViewHolder extends RecyclerView.ViewHolder
    {
        ImageView flyerImg;
        ImageView descrImg;
        AppCompatTextView data;
        AppCompatTextView orario;
        ImageView navImg;
        AppCompatTextView tipoIncontro;

        public OnlineViewHolder(@NonNull View itemView) {
            super(itemView);
            flyerImg = itemView.findViewById(R.id.flyerImg);
            descrImg = itemView.findViewById(R.id.descrImg);
            data = itemView.findViewById(R.id.dataOpen);
            orario = itemView.findViewById(R.id.orario);
            navImg = itemView.findViewById(R.id.navImg);
            tipoIncontro = itemView.findViewById(R.id.tipoIncontro);

            // Same guard as the offline row, but using the binding adapter position.
            navImg.setOnClickListener(view -> {
                if(listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION)
                {
                    Open open = getItem(getBindingAdapterPosition());
                    listener.openNavigatoreOLink(open);
                }
            });

            descrImg.setOnClickListener(view -> {
                if(listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION)
                {
                    // The description and flyer buttons are visible only when setContent found the
                    // matching content, so these callbacks fire only for items that have it.
                    listener.openDettagli(getItem(getBindingAdapterPosition()));
                }
            });

            flyerImg.setOnClickListener(view -> {
                if(listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION)
                {
                    listener.openFlyer(getItem(getBindingAdapterPosition()));
                }
            });
        }

        public void setContent(Open open)
        {
            // firstLetterUppercase runs after formatting, so the weekday name starts with a
            // capital.
            data.setText(Utils.firstLetterUppercase(Utils.dateFormatter("EEEE dd/MM/yyyy", open.getOpendate())));
            String ora = Utils.dateFormatter("HH:mm", open.getOpendate());
            // The time alone is inserted into the open_ora_inizio template, kept separate from the
            // date line.
            orario.setText(data.getContext().getString(R.string.open_ora_inizio, ora));
            tipoIncontro.setText(Utils.firstLetterUppercase(open.getIncontro()));

            // GONE rather than INVISIBLE, so a missing flyer or description leaves no gap and
            // cannot be tapped; both are set on every bind, so a recycled row does not keep the
            // previous item's state.
            flyerImg.setVisibility(open.hasFlyer() ? View.VISIBLE : View.GONE);
            descrImg.setVisibility(open.hasDescription() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callbacks for the tappable parts of a row: navImg on both row types calls
     * openNavigatoreOLink, while descrImg calls openDettagli and flyerImg calls openFlyer, and
     * these last two exist only on online rows.
     */
    public interface OpenListeners
    {
        public void openNavigatoreOLink(Open open);
        public void openDettagli(Open open);
        public void openFlyer(Open open);
    }
}
