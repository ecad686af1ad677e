/*
 * Exposes a ContentContainer as a BaseAdapter: the count comes from the container, and each item
 * is the container itself moved to the requested row.
 */
package app.calllog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sydera.myids.util.ContentContainer;

public class ModelAdapter extends BaseAdapter {
    private final String TAG = "ModelAdapter";
    
	protected ContentContainer model;
    protected LayoutInflater inflater;

    private ModelAdapter() {
    }

	public ModelAdapter(Context context, ContentContainer model) {
		this.model = model;
        inflater = LayoutInflater.from(context);
    }

	@Override
    public int getCount() {
		return (model == null) ? 0 : model.count();
    }

	@Override
    public Object getItem(int position) {		
    	// Every item is the same shared container object, so a returned item reflects its row only
    	// until the next moveTo call.
    	return model.moveTo(position) ? model : null;
    }

	@Override
    public long getItemId(int position) {
        return -1;
    }

	@Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return view;
    } 
}
