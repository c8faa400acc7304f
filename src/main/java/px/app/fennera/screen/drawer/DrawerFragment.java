package px.app.fennera.screen.drawer;

import px.app.fennera.screen.BaseFragment;

/**
 * Abstract class for fragments displayed in the navigation drawer.
 */
public abstract class DrawerFragment extends BaseFragment
{
  /**
   * Return the resource ID for this fragment's menu object.
   * @return the menu resource ID
   */
  public abstract int getMenuResId();

  /**
   * Respond to the selection of an item from this fragment's options menu.
   * 
   * @param itemId the ID of the selected menu item
   * @return true if the item was handled, otherwise false
   */
  public abstract boolean onMenuItemSelected(int itemId);

  /**
   * Refresh this fragment. This method may be called when the user taps the refresh
   * menu item in the parent activity. The default implementation does nothing.
   */
  public void refresh()
  {
    // do nothing
  }
}
