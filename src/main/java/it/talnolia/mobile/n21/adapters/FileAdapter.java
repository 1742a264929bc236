/*
 * Lists digital contents as rows showing title, formatted info, a preview image and an icon that
 * depends on whether the file already exists in the public Downloads folder. setDigitalFiles
 * replaces and redraws the whole list. updateItem redraws a single row, so its icon is checked
 * against the disk again. Taps reach the listener with the item and its current position.
 */
package it.talnolia.mobile.n21.adapters;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Digitalcontent;
import it.talnolia.mobile.n21.utils.SaveOnDiskManager;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    private List<Digitalcontent> digitalFiles = new ArrayList<>();
    private BaseRicyclerViewListener<Digitalcontent> listener;

    public FileAdapter(BaseRicyclerViewListener<Digitalcontent> listener) {
        this.listener = listener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.file_row_layout,
                                parent,
                                false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        holder.setContent(digitalFiles.get(position));
        // A new click listener is set on every bind. It reads the adapter position at click time,
        // not the bound position, so a row that has moved since binding still reports its current
        // item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                listener.onRowClick(digitalFiles.get(holder.getAdapterPosition()),holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return digitalFiles.size();
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nomeFile;
        TextView info;
        ImageView immagineFile;
        ImageView downloadSeeImg;

        public FileViewHolder(View view) {
            super(view);
            nomeFile = view.findViewById(R.id.nomeFile);
            info = view.findViewById(R.id.info);
            immagineFile = view.findViewById(R.id.immagineFile);
            downloadSeeImg = view.findViewById(R.id.downloadSeeImg);
        }

        public void setContent(Digitalcontent item) {
            nomeFile.setText(item.getTitolo());
            info.setText(item.formatInfo());
            Glide.with(itemView.getContext())
                    .load(item.getImgUrl())
                    .placeholder(R.drawable.placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(immagineFile);

            // Checked on every bind, so any redraw shows files saved since the last one; a
            // non-null result means the file exists and the row shows the view icon instead of
            // download.
            boolean exists = SaveOnDiskManager.fileExistsInExternalMemory(Environment.DIRECTORY_DOWNLOADS,item.getFileNameWithExtension()) != null;
            downloadSeeImg.setImageResource(exists ? R.drawable.see_icon : R.drawable.download_traccia);
        }
    }

    public void setListener(BaseRicyclerViewListener<Digitalcontent> listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list held by the adapter, not a copy.
     */
    public List<Digitalcontent> getDigitalFiles() {
        return digitalFiles;
    }

    public void setDigitalFiles(List<Digitalcontent> digitalFiles) {
        // Null becomes a new mutable list, so later lookups such as indexOf still work.
        this.digitalFiles = digitalFiles == null ? new ArrayList<>() : digitalFiles;
        notifyDataSetChanged();
    }

    public void updateItem(Digitalcontent item)
    {
        // Matches through Digitalcontent.equals; an item not in the list leaves every row
        // untouched.
        int i = digitalFiles.indexOf(item);
        if(i != -1)
            notifyItemChanged(i);
    }
}
