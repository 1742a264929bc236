/*
 * Backs a RecyclerView of tracks that can each be checked for sharing. Incoming Track lists are
 * wrapped in TrackShareModel objects that carry a selected flag, and rows bind their title,
 * authors and checkbox from those models. A tap on the row or the checkbox changes nothing itself:
 * it reports the current selection count, the model and its position to the listener. Selection is
 * changed only by calling addRemove, deselect, setTracceSelezionate or reset. Tracks are matched
 * by id throughout, not by object identity.
 */
package it.talnolia.mobile.n21;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.dao.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CondividiTracceAdapter extends RecyclerView.Adapter<CondividiTracceAdapter.ViewHolder> {
    private CondividiTracceListener listener;
    /**
     * Adapter positions index straight into this list, so it must stay in step with the notify
     * calls made after each change.
     */
    private List<TrackShareModel> tracksList;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private CondividiTracceListener listener;
        private TextView autori;
        private RelativeLayout row;
        private TextView title;

        public ViewHolder(View itemView, CondividiTracceListener listener) {
            super(itemView);
            this.listener = listener;
            this.row = (RelativeLayout) itemView;
            this.title = itemView.findViewById(R.id.titolo);
            this.autori = itemView.findViewById(R.id.author);
            this.checkBox = itemView.findViewById(R.id.checkbox);
            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only user presses pass this check, so the setChecked call in setContent
                    // during binding does not reach the listener.
                    if (buttonView.isPressed()) {
                        // Revert the user toggle; the listener decides the selection state
                        ViewHolder.this.checkBox.setChecked(!isChecked);
                        // The holder may have no position while its item is being removed or laid
                        // out, and indexing tracksList with that value would throw.
                        if (ViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (listener != null) {
                            // The model's flag is still unchanged here, so the count is the number
                            // selected before this tap; a caller wanting to toggle must then call
                            // addRemove with the position.
                            listener.onTracciaSelezionata(CondividiTracceAdapter.this.getTracksSelected().size(), CondividiTracceAdapter.this.tracksList.get(ViewHolder.this.getAdapterPosition()), ViewHolder.this.getAdapterPosition());
                        }
                    }
                }
            });
            // Row taps report through the same callback as checkbox presses, so both give the
            // listener the same count, model and position.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (listener != null) {
                        listener.onTracciaSelezionata(CondividiTracceAdapter.this.getTracksSelected().size(), CondividiTracceAdapter.this.tracksList.get(ViewHolder.this.getAdapterPosition()), ViewHolder.this.getAdapterPosition());
                    }
                }
            });
        }

        public void setContent(TrackShareModel model) {
            this.title.setText(model.getTraccia().getTitolo());
            this.autori.setText(model.getTraccia().getAutori());
            this.checkBox.setChecked(model.isSelected());
        }
    }

    /**
     * Inner class, so each instance holds a reference to its adapter; new models start unselected.
     */
    public class TrackShareModel {
        private boolean selected;
        private Track traccia;

        public TrackShareModel(Track track) {
            this.traccia = track;
            this.selected = false;
        }

        public Track getTraccia() {
            return this.traccia;
        }

        public void setTraccia(Track traccia) {
            this.traccia = traccia;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Equality depends only on the track id, ignoring the selected flag; two tracks whose ids
         * are both null count as equal, and a null traccia throws.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TrackShareModel)) {
                return false;
            }
            return Objects.equals(this.traccia.getId(), ((TrackShareModel) o).traccia.getId());
        }

        /**
         * Hashes the same id that equals compares, so equal models hash alike.
         */
        public int hashCode() {
            return Objects.hash(this.traccia.getId());
        }
    }

    public interface CondividiTracceListener {
        void onTracciaSelezionata(int tracceSelezionate, TrackShareModel trackShareModel, int position);
    }

    /**
     * Marks matching tracks as selected but never clears any, so earlier selections are kept; with
     * a null or empty list nothing changes and nothing is redrawn. Example: rows with ids 1, 2 and
     * 3 and a list holding a track with id 2 marks only the second row. Each row is compared with
     * every given track, and a row whose id is null throws on equals.
     */
    public void setTracceSelezionate(List<Track> tracksSelected) {
        if (tracksSelected != null && !tracksSelected.isEmpty()) {
            for (TrackShareModel traccia : this.tracksList) {
                for (Track tracciaSelezionata : tracksSelected) {
                    if (traccia.getTraccia().getId().equals(tracciaSelezionata.getId())) {
                        traccia.setSelected(true);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by id with Objects.equals, so null ids are compared without throwing, and every
     * matching row is cleared and redrawn individually.
     */
    public void deselect(TrackShareModel trackShareModel) {
        if (trackShareModel != null && this.tracksList != null) {
            for (int i = 0; i < this.tracksList.size(); i++) {
                if (Objects.equals(this.tracksList.get(i).getTraccia().getId(), trackShareModel.getTraccia().getId())) {
                    this.tracksList.get(i).setSelected(false);
                    notifyItemChanged(i);
                }
            }
        }
    }

    public CondividiTracceAdapter(CondividiTracceListener listener) {
        this.tracksList = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * A null list is ignored and the current rows are kept; any other list replaces all rows with
     * fresh unselected models, so earlier selections are lost.
     */
    public void createTracksModel(List<Track> tracksTemp) {
        if (tracksTemp != null) {
            this.tracksList.clear();
            for (Track track : tracksTemp) {
                this.tracksList.add(new TrackShareModel(track));
            }
            notifyDataSetChanged();
        }
    }

    public void reset() {
        if (this.tracksList != null) {
            for (TrackShareModel track : this.tracksList) {
                track.setSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a new list on each call, in row order, by scanning every model; the checkbox
     * callbacks call this on every tap to get the count.
     */
    public List<Track> getTracksSelected() {
        List<Track> selected = new ArrayList<>();
        for (TrackShareModel track : this.tracksList) {
            if (track.isSelected()) {
                selected.add(track.getTraccia());
            }
        }
        return selected;
    }

    /**
     * Inflates with the parent for layout params but does not attach, as RecyclerView attaches the
     * view itself.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.condividi_traccia_layout, parent, false), this.listener);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setContent(this.tracksList.get(position));
    }

    public int getItemCount() {
        return this.tracksList.size();
    }

    public void setTracks(List<Track> shareList) {
        createTracksModel(shareList);
    }

    /**
     * There is no bounds check, so a position outside the list throws IndexOutOfBoundsException.
     */
    public void addRemove(boolean checked, int position) {
        this.tracksList.get(position).setSelected(checked);
        notifyItemChanged(position);
    }
}
