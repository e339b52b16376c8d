/*
 * Shows quick links as a RecyclerView of icon-only rows and passes row taps to an optional
 * listener. The constructor copies the given list, so later changes to the caller's list are not
 * seen. Every position reports the single view type TYPE_QUICK_LINK_ITEM, so onBindViewHolder
 * always casts to QuickLinksViewHolder and sets the icon from the item's resource id.
 */
package com.quadarix.stdapp.ui.pocactivitymain.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.stdapp.R;
import com.quadarix.stdapp.ui.pocactivitymain.models.QuickLinkItem;

import java.util.ArrayList;
import java.util.List;

public class QuickLinksListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final String TAG = "QuickLinksListAdapter" ;


    /**
     * The only view type; getItemViewType returns it for every position.
     */
    static final int TYPE_QUICK_LINK_ITEM = 0;

    private final List<QuickLinkItem> mItemList;
    private ItemClickedListener mItemClickedListener;

    public QuickLinksListAdapter( List<QuickLinkItem> items ) {
        mItemList = new ArrayList<>( items );
        notifyDataSetChanged(); // May be unnecessary.
    }

    public void setItemClickListener( ItemClickedListener listener ) {
        this.mItemClickedListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.control_poc_main_quick_links_item, parent, false);
       return new QuickLinksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position ) {

        QuickLinkItem item = mItemList.get( position ) ;

        // A new view type would need its own case here and in onCreateViewHolder, which always
        // builds a QuickLinksViewHolder.
        switch (getItemViewType( position ) ){
            case TYPE_QUICK_LINK_ITEM:
                QuickLinksViewHolder quickLinksViewHolder = (QuickLinksViewHolder) holder;
                quickLinksViewHolder.setData( item );
                break;
        }
    }


    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_QUICK_LINK_ITEM ;
    }

    public interface ItemClickedListener {
        void onItemClicked( QuickLinkItem item );
    }

    class QuickLinksViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView    quickLinkImageView;

        QuickLinksViewHolder(View view )
        {
            super( view );
            quickLinkImageView = view.findViewById( R.id.poc_quick_link_icon );
            // The holder handles taps on the whole row, not only on the icon.
            view.setOnClickListener( this );
        }

        public void setData(QuickLinkItem item ) {
            // Only the resource id is shown; the name and iconBitmap are not used here.
            quickLinkImageView.setImageResource( item.iconResId );
        }


        @Override
        public void onClick( View view )
        {
            // getLayoutPosition gives the position as currently drawn, which matches the row the
            // user tapped.
            final QuickLinkItem quickLinkItem = mItemList.get( getLayoutPosition() );

            // Taps do nothing until a listener has been set.
            if(quickLinkItem == null || mItemClickedListener == null)
                return;

            mItemClickedListener.onItemClicked( quickLinkItem );
        }
    }
}
