/*
 * Abstract host that reports whether it is attached and builds views by id. By default it creates
 * fragments through AppFragment.instantiate with a name and arguments.
 */
package app.fennera.support;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class FragmentHost {
    public abstract boolean isAttached();
    public abstract View createView(int id);
    public AppFragment instantiateFragment(Context context, String fragmentName, Bundle args) {
        return AppFragment.instantiate(context, fragmentName, args);
    }
}
