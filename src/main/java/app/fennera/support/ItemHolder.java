package app.fennera.support;

import java.util.List;

/**
 * Stores the given lists without copying, so later changes to them show through the getters.
 */
public class ItemHolder {
    private final List<ItemHolder> children;
    private final List<AppFragment> items;
    private final List<androidx.lifecycle.ViewModelStore> observers;

    ItemHolder(final List<AppFragment> items, final List<ItemHolder> children, final List<androidx.lifecycle.ViewModelStore> observers) {
        this.items = items;
        this.children = children;
        this.observers = observers;
    }

    List<ItemHolder> getChildren() {
        return children;
    }

    List<AppFragment> getItems() {
        return items;
    }

    List<androidx.lifecycle.ViewModelStore> getObservers() {
        return observers;
    }
}
