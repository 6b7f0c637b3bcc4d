/*
 * RecyclerView adapter over a list of Client objects supplied through setClients; it draws each
 * row's name and handles move and swipe callbacks. A swipe starts DeleteClientTask, which asks
 * ClientTable for a delete warning in the background. With no warning, the row is removed from the
 * list and the listener's onValueChanged receives the removed client and its id. Otherwise every
 * row is redrawn and the warning is shown. Moves reorder only the in-memory list, and row ids come
 * from each Client's id.
 */
package com.nortaria.timetrackerlite.clients;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.database.ClientTable;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.recycler.ItemStateListener;
import com.nortaria.timetrackerlite.nortaria.recycler.ItemTouchAdapter;
import com.nortaria.timetrackerlite.nortaria.recycler.LongRangeListener;
import com.nortaria.timetrackerlite.nortaria.recycler.SwipeViewHolder;

import java.util.Collections;
import java.util.List;

/**
 * Clients Adapter
 */
public class ClientsAdapter
        extends RecyclerView.Adapter
        implements ItemTouchAdapter
{
    /**
     * Swipeable client row
     */
    public static class ClientViewHolder
            extends SwipeViewHolder
            implements ItemStateListener
    {
        public TextView nameView;

        ClientViewHolder(View view)
        {
            super(view);
            nameView = (TextView) view.findViewById(R.id.client_name);

            // These fill the SwipeViewHolder fields with the delete layout and the swipeable row
            // content.
            background = (LinearLayout) view.findViewById(R.id.client_item_delete);
            foreground = (RelativeLayout) view.findViewById(R.id.client_swipable_content);
        }

        @Override
        public void onSelected()
        {
            // Opaque light grey (245, 245, 245) marks the row while it is selected.
            foreground.setBackgroundColor(Color.argb(255,245,245,245));
        }

        @Override
        public void onClear()
        {
            foreground.setBackgroundResource(R.drawable.custom_bg);
            // The row's translation is reset, so a row left partly swiped returns to its place.
            foreground.setTranslationX(0);
        }
    }

    /**
     * Null until setClients is first called; while null, getItemCount reports 0 rows.
     */
    private List<Client>        clients;
    /**
     * Receives each client removed by a swipe; ClientsActivity passes itself.
     */
    private final LongRangeListener listener;

    /**
     * Used here only to show the delete-error message.
     */
    private Activity activity = null;

    public ClientsAdapter(LongRangeListener listener, Activity activity)
    {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public int getItemCount()
    {
        return (clients != null) ? clients.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createClientViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindClient((ClientViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Manipulating views / components
     */
    public void bindClient(ClientViewHolder holder, int index)
    {
        holder.nameView.setText(clients.get(index).getName());
    }

    public void setClients(List<Client> clients)
    {
        this.clients = clients;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position)
    {
        // For example, with 3 clients, positions 0 to 2 return stored ids, while -1 or 3 return 0.
        if (position >= 0 && position <= clients.size() - 1)
            return clients.get(position).getId();
        else
            return 0;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // The item moves one slot at a time, so every item in between shifts by one. Moving 1 to 3
        // swaps (1,2) then (2,3), which turns A B C D into A C D B.
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(clients, i, i + 1);
            }
        }
        else
        {
            for (int i = fromPosition; i > toPosition; i--)
            {
                Collections.swap(clients, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        // The move is always reported as handled, and only the in-memory order changes.
        return true;
    }

    public ClientViewHolder createClientViewHolder(
            ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_item, parent, false);
        return new ClientViewHolder(view);
    }

    /**
     * The direction is ignored; only the position goes to the background task, which decides
     * whether the row can be removed.
     */
    @Override
    public void onItemSwipe(int position, int direction)
    {
        // remove from adapter
        new DeleteClientTask().execute(position);
    }

    @Override
    public void onItemClear()
    {
    }

    /**
     * Delete item async
     */
    class DeleteClientTask
            extends AsyncTask<Integer, Void, String>
    {
        /**
         * Set in doInBackground and read in onPostExecute, so each task instance handles exactly
         * one swipe.
         */
        private int position = 0;

        @Override
        protected String doInBackground(Integer... params)
        {
            position = params[0];
            // A null warning lets onPostExecute remove the row; any other string keeps it.
            return ClientTable.getDeleteWarning(getItemId(position));
        }

        @Override
        protected void onPostExecute(String deleteError)
        {
            super.onPostExecute(deleteError);

            // For example, a non-null warning keeps the client in the list, redraws every row, and
            // shows unable_delete followed by the warning text.
            if (deleteError == null)
            {
                // The position is checked again because setClients may have replaced the list
                // while the task ran.
                if (position >= 0 && position <= clients.size() - 1)
                {
                    Client deletedItem = clients.remove(position);
                    notifyItemRemoved(position);
                    // ClientsActivity then deletes the record and offers undo.
                    listener.onValueChanged(deletedItem, deletedItem.getId());
                }
            }
            else
            {
                // clear select
                ClientsAdapter.this.notifyDataSetChanged();

                // error deleting
                AppUtils.showMessage(activity, "", AppUtils.getString(R.string.unable_delete) + " " + deleteError);
            }
        }
    }

    public Client getClient(int position)
    {
        // Throws for a position outside the list; onClientClicked catches and logs that.
        return clients.get(position);
    }
}
