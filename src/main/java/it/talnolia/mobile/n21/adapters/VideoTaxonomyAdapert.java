package it.talnolia.mobile.n21.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import it.talnolia.mobile.n21.dao.VideoTaxonomy;

import java.util.List;

/**
 * Plain ArrayAdapter. Each row shows VideoTaxonomy.toString() in the TextView of the given layout
 * resource.
 */
public class VideoTaxonomyAdapert extends ArrayAdapter<VideoTaxonomy> {
    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use for each item.
     * @param objects  The items to show.
     */
    public VideoTaxonomyAdapert(@NonNull Context context, int resource, @NonNull List<VideoTaxonomy> objects) {
        super(context, resource, objects);
    }

}
