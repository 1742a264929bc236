/*
 * Shows tracks as checkable rows and keeps two lists of models: the selection, filled at
 * construction with every given track marked selected, and the filtered rows that setFilteredList
 * rebuilds and RecyclerView displays. Taps on a row or its checkbox change nothing by themselves.
 * They report the current selection size, the tapped model and its position to the listener.
 * addRemove is what updates the selection and the row's flag, and getTrackSelezionate turns the
 * selection back into tracks.
 */
package it.talnolia.mobile.n21.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmList;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists tracks with a checkbox each. tracceSelezionate holds the selected models and filteredList
 * holds the rows on screen; a row shows as checked when its model's selected flag is set.
 */
public class TracceSelezionabiliAdapter extends RecyclerView.Adapter<TracceSelezionabiliAdapter.ViewHolder> {


    private List<TracceSeelzionabiliModel> tracceSelezionate;
    private TracceSelezionabiliListener listener;
    private List<TracceSeelzionabiliModel> filteredList = new ArrayList<>();

    /**
     * Every track passed here starts out selected. Nothing is displayed until setFilteredList
     * fills filteredList. A null list gives an empty selection.
     */
    public TracceSelezionabiliAdapter(List<Track> tracks,TracceSelezionabiliListener listener) {
        this.tracceSelezionate = new ArrayList<>();
        if(tracks!=null) {
            createTracksModel(tracceSelezionate,tracks,true);
        }
        this.listener = listener;

    }

    @NonNull
    @Override
    public TracceSelezionabiliAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TracceSelezionabiliAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.condividi_traccia_layout, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull TracceSelezionabiliAdapter.ViewHolder holder, int position) {
        holder.setContent(filteredList.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        private TextView title,autori;
        private RelativeLayout row;
        private CheckBox checkBox;
        private TracceSelezionabiliAdapter.TracceSelezionabiliListener listener;

        public ViewHolder(View itemView, TracceSelezionabiliAdapter.TracceSelezionabiliListener listener) {
            super(itemView);
            this.listener = listener;
            row = ((RelativeLayout)itemView);
            title = itemView.findViewById(R.id.titolo);
            autori = itemView.findViewById(R.id.author);
            checkBox=itemView.findViewById(R.id.checkbox);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while the row is being removed or the data
                    // changed before layout, and filteredList.get with it would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // size is the selection count before this tap, e.g. 3 when three tracks are
                    // selected, so the listener can decide whether to add or remove.
                    if(listener!=null)
                        listener.onTracciaSelezionata(tracceSelezionate.size(),filteredList.get(getAdapterPosition()),getAdapterPosition());
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // isPressed is true only for a user touch, so the setChecked call in
                    // setContent during binding reaches this listener without being reported as a
                    // tap.
                    if(buttonView.isPressed()){
                        // Puts the box back to its previous state, so the checkmark changes only
                        // when addRemove sets the model's flag and notifyItemChanged rebinds the
                        // row.
                        checkBox.setChecked(!isChecked);
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if(listener!=null)
                            listener.onTracciaSelezionata(tracceSelezionate.size(),filteredList.get(getAdapterPosition()),getAdapterPosition());

                    }
                }
            });

        }

        /**
         * The checkbox is set from the model on every bind because a recycled row still carries
         * the previous track's check state.
         */
        public void setContent(TracceSeelzionabiliModel content){

            title.setText(content.getTraccia().getTitolo());
            autori.setText(content.getTraccia().getAutori());
            checkBox.setChecked(content.isSelected());
        }
    }
    /**
     * index must be a valid position in filteredList. Adding stores the filtered model at index,
     * not item. Removing looks item up with equals; if it is absent, only the row's flag is
     * cleared.
     */
    public void addRemove(boolean isadd,TracceSeelzionabiliModel item,int index){
        if(isadd){
            tracceSelezionate.add(filteredList.get(index));
            filteredList.get(index).setSelected(true);
            notifyItemChanged(index);
        }else{
            // indexOf matches with the model's equals and gives -1 when item is not in the
            // selection.
            int itemIndex = tracceSelezionate.indexOf(item);
            filteredList.get(index).setSelected(false);
            notifyItemChanged(index);
            if(itemIndex!=-1){

                tracceSelezionate.remove(itemIndex);

            }
        }
    }
    public void setFilteredList(List<Track> tracks){
        createTracksModel(filteredList,tracks,false);
        // createTracksModel has just built new, unselected models, so each flag is recomputed;
        // contains uses the model's equals, and a row is checked only if an equal model is in
        // tracceSelezionate.
        for (TracceSeelzionabiliModel track : filteredList){
            track.setSelected(tracceSelezionate.contains(track));
        }
    }

    public boolean hasTracceSelezionate(){
        // The null check covers a null list stored through setTracceSelezionate.
        return tracceSelezionate!=null && !tracceSelezionate.isEmpty();
    }
    public void createTracksModel(List<TracceSeelzionabiliModel> dest,List<Track> tracks,boolean isSelected){
        // A null tracks leaves dest and the display unchanged.
        if(tracks==null)
            return;
        // dest is cleared first, so repeated calls replace the rows rather than append, and
        // afterwards every row is redrawn.
        dest.clear();
        for(Track traccia : tracks){
            dest.add(new TracceSeelzionabiliModel(traccia,isSelected));
        }
        notifyDataSetChanged();
    }

    public List<TracceSeelzionabiliModel> getTracceSelezionate() {
        return tracceSelezionate;
    }

    public void setTracceSelezionate(List<TracceSeelzionabiliModel> tracceSelezionate) {
        // Only the reference is replaced; the flags of the shown rows stay as they were until the
        // next setFilteredList.
        this.tracceSelezionate = tracceSelezionate;
    }

    public RealmList<Track> getTrackSelezionate(){
        // Built in selection order as a RealmList created without a Realm, holding the tracks
        // returned by getTraccia.
        RealmList<Track> tracce = new RealmList<>();
        for (TracceSeelzionabiliModel tracciaModel : tracceSelezionate) {
            tracce.add(tracciaModel.getTraccia());
        }
        return tracce;
    }

    public interface TracceSelezionabiliListener{
        /**
         * position is the row's index in filteredList, the value addRemove takes as index.
         */
        void onTracciaSelezionata( int size, TracceSeelzionabiliModel tracciaSelezionataModel, int position);
    }
}
