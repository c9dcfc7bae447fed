package cn.m4399.operate;

import android.view.View;

/**
 * Holds the views of one row of an {@link ItemAdapter} and binds an item to them.
 */
public abstract class BaseHolder<T> {

    protected abstract void bindViews(View itemView);

    protected abstract void bind(int position, T item);
}
