/*
 * ItemTouchHelper callback that never reorders rows. It sends every default-UI step (select, draw,
 * draw-over, clear) to the row's child with id R.id.foreground, or to the whole itemView when
 * there is none, so only that view slides. A finished swipe is passed to the listener along with
 * the holder's adapter position.
 */
package it.talnolia.mobile.n21.utils;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;

/**
 * Swipe handling that moves the row's "foreground" view (the whole row if it has none), so what
 * lies behind it shows as the row slides, and reports the swipe to the listener.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Told about each completed swipe with the swipe direction and the row's adapter position.
     */
    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    private final RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    private static View foreground(RecyclerView.ViewHolder viewHolder) {
        // Looked up on every call instead of being cached, so recycled rows with or without a
        // foreground are each handled correctly.
        View view = viewHolder.itemView.findViewById(R.id.foreground);
        return view != null ? view : viewHolder.itemView;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means a drag never moves an item, whatever drag directions were passed
        // in.
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when the selection ends.
        if (viewHolder != null) getDefaultUIUtil().onSelected(foreground(viewHolder));
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The swipe translation dX is applied to the foreground only, so the views behind it stay
        // in place and show through.
        getDefaultUIUtil().onDraw(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        getDefaultUIUtil().onDrawOver(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets what the default UI applied to the foreground, so a recycled holder does not keep
        // a swiped offset.
        getDefaultUIUtil().clearView(foreground(viewHolder));
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be NO_POSITION (-1) while the adapter has changes not yet laid
        // out.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
