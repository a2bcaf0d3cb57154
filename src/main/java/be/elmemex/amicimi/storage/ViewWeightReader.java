/*
 * Reads the layout weight of a view whose layout params are LinearLayout ones, which is checked
 * once at construction.
 */
package be.elmemex.amicimi.storage;

import android.view.View;
import android.widget.LinearLayout;

public class ViewWeightReader {

	private View view;
	
	public ViewWeightReader(View view){
		// A view with null or other layout params fails this check and throws.
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams){
			this.view = view;
		}else{
			throw new IllegalArgumentException("The view should have LinearLayout as parent");
		}
	}
	
	public float getWeight(){
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		return params.weight;
	}
	
	
	
}
