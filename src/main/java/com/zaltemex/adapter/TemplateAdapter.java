/*
 * Base adapter that leaves only view setup and data binding to subclasses. createHolder is called
 * once for each newly inflated layoutId row, and its result is stored in the row tag. getView
 * takes the holder from the tag or makes a new one, then passes it with the item to bindView.
 */
package com.zaltemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 减少adapter的代码量
 */
public abstract class TemplateAdapter<T, V> extends BaseAdapter {

    public List<T> items;
    private Context context;
    private int layoutId;
    /**
     * One field shared by every call and overwritten on each getView, so it describes only the row
     * being bound at that moment.
     */
    private V holder;

    public abstract V createHolder(View view);

    public TemplateAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // Unchecked cast: the tag must be the object createHolder returned for this row.
            holder = (V) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        }
        T t = items.get(position);
        // Null items are not bound, so their row keeps whatever a recycled view last showed.
        if (t != null) {
            bindView(position, holder, t);
        }
        return convertView;
    }

    public abstract void bindView(int position, V holder, T t);

}
