/*
 * Shows cached data sets in a RecyclerView, one row per MPDataSetCache, with the solution id, the
 * estimated sync size, and a line combining the cached size with how long ago it synced. setItems
 * replaces the backing list and redraws every row; it must run before the list is shown, since the
 * item count reads that list directly. Tapping a row's menu button reports the holder's adapter
 * position to the listener given to setOnListItemMenuClickListener.
 */
package com.quadarix.stdapp.ui.pocactivitymain.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.core.MPDataSetCache;
import com.quadarix.stdapp.R;

import java.util.List;

public class DatasetAdapter extends RecyclerView.Adapter<DatasetAdapter.DatasetViewHolder>
{

    private final Context mContext;

    private List<MPDataSetCache> mItems;

    public DatasetAdapter( Context context )
    {
        mContext = context;
    }

    public void setItems( List<MPDataSetCache> items )
    {
        // The list is kept by reference, so the caller's later edits appear only after another
        // notify call.
        mItems = items;
        notifyDataSetChanged();
    }

    OnDatasetAdapterMenuClickListener   mListener;

    public void setOnListItemMenuClickListener( OnDatasetAdapterMenuClickListener listener ){
        mListener = listener ;
    }


    @Override
    public DatasetViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.dataset_item, parent, false );
        return new DatasetViewHolder( view );
    }


    @Override
    public void onBindViewHolder( DatasetViewHolder holder, int position )
    {
        MPDataSetCache item = mItems.get( position );

        // The tag is set before the null check, so a row with a null item still gets a tag such as
        // 3mIbMenu for position 3, while its texts stay as last bound.
        holder.mIbMenu.setTag(  position+"mIbMenu" ) ;

        if( item == null )
            return ;

        holder.bindView( item );
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }


    public interface OnDatasetAdapterMenuClickListener
    {
        void onDataSetAdapterMenuClick( final int position );
    }


    class DatasetViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView mTvSolutionId;

        private final TextView mTvSize;

        private final TextView mTvStatus;

        private final ImageButton mIbMenu;

        DatasetViewHolder( View itemView )
        {
            super( itemView );

            mTvSolutionId = itemView.findViewById( R.id.tvSolutionId );
            mTvSize = itemView.findViewById( R.id.tvSize );
            mTvStatus = itemView.findViewById( R.id.tvStatus );
            mIbMenu = itemView.findViewById( R.id.ibMenu );

        }

        void bindView( MPDataSetCache item)
        {
            // TODO: hardcoded formatting or localize please =)
            final String sizeFormatted = Formatter.formatFileSize( mContext, item.getCacheItem().getCacheSize( mContext ) );
            // Both sizes are byte counts that Formatter turns into short, locale-aware strings.
            final String estimatedSizeFormatted = Formatter.formatFileSize( mContext, item.getCacheItem().getSyncSize() );

            mTvSize.setText( String.format( "Estimated size: %s" , estimatedSizeFormatted ) );
            mTvSolutionId.setText( item.getSolutionId() );
            // Relative time from the cache timestamp to now at minute resolution, so a timestamp
            // five minutes old reads like "5 minutes ago".
            CharSequence timeLabel = DateUtils.getRelativeTimeSpanString( item.getCacheItem().getTimestamp(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS );
            mTvStatus.setText( String.format( "%s synced %s" , sizeFormatted, timeLabel ) ) ;

            mIbMenu.setOnClickListener( view -> {
                        // The position is read when the click happens, not at bind time, so it
                        // follows later inserts and removals; it can be NO_POSITION (-1) while a
                        // layout update is pending.
                        mListener.onDataSetAdapterMenuClick( getAdapterPosition() );
                    }
            );
        }
    }
}
