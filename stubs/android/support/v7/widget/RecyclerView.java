// Stand-in for the Android support library's RecyclerView, which no registry here serves: the
// framework's ListView does the layout, scrolling and recycling, and an Adapter is a ListAdapter
// that creates and binds its ViewHolders.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /** The list's views are dropped with the old adapter in either case. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    /**
     * This is ignored here; in the library it only allows a layout shortcut.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions here, whereas the library's default is NO_ID.
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null
                    ? onCreateViewHolder(parent, getItemViewType(position)) : (VH) convertView.getTag();
            holder.itemView.setTag(holder);
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
