/*
 * Records only an index: adding a view at a position stores that position as the selected index,
 * and a reset sets it back to zero. The views are never touched.
 */
package app.fennera.support;

import android.view.View;
import android.view.ViewGroup;

public class ViewPositionTracker {

	private int selectedIndex = 0;
	
	public ViewPositionTracker(ViewGroup target) {
	}
	
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	
	public void addView(View view, View target, int index) {
		
		this.addViewAt(view, target, index, 0);
	}
	

	public void addViewAt(View singleton, View arrayAnchor, int index, int arrayOffset)
    {
		this.selectedIndex = index;
    }
	
	
	public void resetIndex(View target, int speed) {
		
		this.selectedIndex = 0;
	}
}
