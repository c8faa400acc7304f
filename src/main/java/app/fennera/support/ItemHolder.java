/*
 * Holds one tree node made of AppFragment items, child ItemHolder nodes and ViewModelStore lists.
 * The lists are set once in the package-private constructor and stored as given, without copying.
 */
package app.fennera.support;

import java.util.List;

public class ItemHolder {
    private final List<ItemHolder> children;
    private final List<AppFragment> items;
    private final List<androidx.lifecycle.ViewModelStore> viewModelStores;

    ItemHolder(final List<AppFragment> items, final List<ItemHolder> children, final List<androidx.lifecycle.ViewModelStore> viewModelStores) {
        this.items = items;
        this.children = children;
        this.viewModelStores = viewModelStores;
    }

    List<ItemHolder> getChildren() {
        return children;
    }

    List<AppFragment> getItems() {
        return items;
    }

    List<androidx.lifecycle.ViewModelStore> getViewModelStores() {
        return viewModelStores;
    }
}
