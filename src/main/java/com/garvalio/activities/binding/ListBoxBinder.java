/*
 * Binds a ListBox to a model value of any type. The items come asynchronously from an ItemsLoader,
 * which is handed the current model value; the loaders in use mark the matching item selected. The
 * loaded items reach the list box on the Android main thread. The value is read back from the list
 * box's selection, and each pick is passed to an optional SelectionSetter, which pages use to
 * change what else is shown.
 */
package com.garvalio.activities.binding;

import android.content.Context;
import android.view.View;

import com.garvalio.rx.LoggingSingleSubscriber;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;

import java.util.List;

public class ListBoxBinder<T> extends FieldBinder<T>
{
    private ListBox<T> listBox;
    private ItemsLoader<T> itemsLoader;
    /**
     * Optional; when null, picks are not passed on.
     */
    private SelectionSetter<T> selectionListener;

    public ListBoxBinder(ListBox<T> listBox, ValueGetter<T> getter, ValueSetter<T> setter, ErrorProvider<T> validator, ItemsLoader<T> itemsLoader, SelectionSetter<T> selectionListener)
    {
        super(getter, setter, validator);
        this.listBox = listBox;
        this.itemsLoader = itemsLoader;
        this.selectionListener = selectionListener;
    }

    @FunctionalInterface
    public interface ItemsLoader<T>
    {
        public Single<List<ListBoxObjectItem<T>>> loadItems(Context context, T selection);
    }

    @FunctionalInterface
    public interface SelectionSetter<T>
    {
        public void onSelected(T selection);
    }

    @Override
    protected void updateErrorState(boolean isError)
    {
        if (isError)
            setErrorBackground(listBox);
        else
            setNormalBackground(listBox);
    }

    @Override
    protected T readFromView()
    {
        // Returns null when nothing is selected.
        ListBoxObjectItem<T> selected = listBox.getSelected();
        if (selected != null) return selected.getValue();
        return null;
    }

    @Override
    public boolean isModified()
    {
        // Null-safe comparison: both null counts as unchanged, exactly one null counts as changed,
        // and otherwise equals() decides. Example: with nothing selected and a model value set,
        // the result is true.
        T oldValue = readFromView();
        T value = readValue();
        if (oldValue == null && value == null) return false;
        if (oldValue != null && value != null)
            return !oldValue.equals(value);
        return true;
    }

    @Override
    public void display(Context context)
    {
        T value = readValue();
        // The list is reloaded and refilled each time display() runs. observeOn moves the callback
        // to the main thread because it touches the view.
        itemsLoader.loadItems(context, value)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new LoggingSingleSubscriber<List<ListBoxObjectItem<T>>>()
        {
            @Override
            public void onSuccess(List<ListBoxObjectItem<T>> items)
            {
                // The listener only passes the pick on; the model is written later by load()
                // during commit.
                listBox.setValuesAndListener(items, new ListBox.ItemSelectionListener<ListBoxObjectItem<T>>()
                {
                    @Override
                    public void onItemSelected(View view, int position, ListBoxObjectItem<T> item)
                    {
                        T value = item.getValue();
                        if (selectionListener != null)
                            selectionListener.onSelected(value);
                    }

                    // Every item may be selected.
                    @Override public boolean onItemSelectable(View view, int position, ListBoxObjectItem<T> item) { return true; }
                });
            }
        });
    }

}
