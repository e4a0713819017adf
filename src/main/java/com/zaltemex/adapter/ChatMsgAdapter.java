/*
 * Shows a list of chat Events as rows, using the view type from isFromService to pick the row
 * layout. A ViewHolder stored in the row tag caches the three TextViews of each inflated row.
 * Every row, new or recycled, is then filled with the event's title as content, its date text, and
 * its summary in the name field.
 */
package com.zaltemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltemex.R;
import com.zaltemex.model.Event;

import java.util.List;

/**
 * Shows chat events in two layouts: events from the service use the "from" layout, all others the
 * "send" layout.
 */
public class ChatMsgAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The caller's list itself; the row count and lookups follow its current contents.
     */
    private List<Event> messages;

    public ChatMsgAdapter(Context context, List<Event> events) {
        inflater = LayoutInflater.from(context);
        messages = events;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values, 0 and 1, returned by getItemViewType; ListView recycles a view
        // only into a row of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the isFromService check in getView, or a recycled view's holder would
        // belong to the wrong layout.
        return messages.get(position).isFromService() ? 1 : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        final Event message = messages.get(i);
        if (view == null) {
            holder = new ViewHolder();
            if(message.isFromService()){
                // Passing the parent with attachToRoot false keeps the root's layout parameters;
                // the send layout below is inflated with a null parent instead.
                view = inflater.inflate(R.layout.main_chat_from_msg, viewGroup, false);
                holder.createDate = (TextView) view.findViewById(R.id.chat_from_createDate);
                holder.content = (TextView) view.findViewById(R.id.chat_from_content);
                holder.name = (TextView) view.findViewById(R.id.chat_from_name);
                view.setTag(holder);
            } else {
                view = inflater.inflate(R.layout.main_chat_send_msg, null);
                holder.createDate = (TextView) view.findViewById(R.id.chat_send_createDate);
                holder.content = (TextView) view.findViewById(R.id.chat_send_content);
                holder.name = (TextView) view.findViewById(R.id.chat_send_name);
                view.setTag(holder);
            }
        } else {
                // A recycled view always comes from the same view type, so its holder fields point
                // into the matching layout.
                holder = (ViewHolder) view.getTag();
        }

        holder.content.setText(message.getTitle());
        holder.createDate.setText(message.getDateText());
        // The summary, not a sender field, fills the name view.
        holder.name.setText(message.getSummary());
        return view;
    }

    private class ViewHolder {
        public TextView createDate;
        public TextView content;
        public TextView name;
    }

}
