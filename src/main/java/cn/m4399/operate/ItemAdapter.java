package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Shows a list of items, each row inflated from one layout and bound by a new holder of the given
 * class. A row is selected by {@link #select(int)}, or by the matcher once one is set; it shows as
 * activated, as a list view resets its rows' selected state.
 */
public class ItemAdapter<T> extends BaseAdapter {
    private final AbsListView listView;
    private final List<T> items;
    private final Class<? extends BaseHolder> holderClass;
    private final int itemLayoutRes;
    private int selected = -1;
    private Predicate<T> selectedMatcher;

    public ItemAdapter(AbsListView listView, List<T> items, Class<? extends BaseHolder> holderClass,
                       int itemLayoutRes) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.itemLayoutRes = itemLayoutRes;
    }

    public void select(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setSelectedMatcher(Predicate<T> matcher) {
        selectedMatcher = matcher;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseHolder<T> holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(listView.getContext()).inflate(itemLayoutRes, parent, false);
            holder = newHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseHolder<T>) convertView.getTag();
        }
        T item = getItem(position);
        holder.bind(position, item);
        convertView.setActivated(selectedMatcher != null ? selectedMatcher.test(item) : position == selected);
        return convertView;
    }

    @SuppressWarnings("unchecked")
    private BaseHolder<T> newHolder() {
        try {
            // Holders are often private nested classes.
            Constructor<? extends BaseHolder> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
