/*
 * Shows a row of page-indicator dots, one per page, where the current page's dot uses a
 * highlighted material and the rest use a default one. setStatus grows or shrinks the row to the
 * requested page count, recenters it, then moves the highlight from the old dot to the new one.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.R;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.assets.MaterialFactory;

import java.util.ArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRMaterial;

public class PageIndexControl extends View{

    private final float mItemWidth = 0.15f;
    private final float mItemHeight = 0.07f;
    /**
     * Step between dot centres: the 0.15 dot width plus a 0.02 gap.
     */
    private final float mItemWithWithPadding = 0.17f;

    private int mTotalPages = 0;
    private int mCurrentPage = -1;
    private ArrayList<ImageView> mItemViews = new ArrayList<ImageView>();
    private GVRMaterial mSelectedMaterial = null;
    private GVRMaterial mNotSelectedMaterial = null;

    public PageIndexControl(GVRContext context, JsonObject properties) {
        super(context, properties);

        mSelectedMaterial = MaterialFactory.getMaterialFromUriAsync(context, R.drawable.page_dot_hilite).material;
        mNotSelectedMaterial = MaterialFactory.getMaterialFromUriAsync(context, R.drawable.page_dot_default).material;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /*
     * Set the status based on the current page and total pages.
     */
    public void setStatus(int currentPage, int totalPages) {

        boolean rebuildPages = false;

        if(totalPages < mItemViews.size()){
            rebuildPages = true;
            // Tail dots are detached from the scene first and then trimmed from the list end, so
            // dots 0..totalPages-1 survive.
            int numToRemove = mItemViews.size() - totalPages;
            for(int i = 0; i < numToRemove; i++){
                removeChildObject( mItemViews.get(totalPages + i ) );
            }
            for(int i = 0; i < numToRemove; i++){
                mItemViews.remove(mItemViews.size() - 1);
            }

            // Clamped before the selection step below so it never touches a removed dot: on page 4
            // of 5, shrinking to 3 pages moves the index to 2; shrinking to 0 gives -1.
            if(mCurrentPage >= totalPages){
                mCurrentPage = totalPages - 1;
            }
        } else if(totalPages > mItemViews.size()){
            rebuildPages = true;
            int numToAdd = totalPages - mItemViews.size();
            for(int i = 0; i < numToAdd; i++){
                int itemIndex = mItemViews.size();

                ImageView newItemView = new ImageView( getGVRContext(), mItemWidth, mItemHeight );
                newItemView.getRenderData().setMaterial( mNotSelectedMaterial );
                // Dot i sits at i*0.17 in local space, e.g. index 3 at 0.51.
                newItemView.getTransform().setPositionX( itemIndex * mItemWithWithPadding );
                addSubViewAnimated( newItemView );

                mItemViews.add( newItemView );
            }
        }

        mTotalPages = mItemViews.size();
        if( rebuildPages ) {
            // Integer division of the count: 5 dots shift by -2*0.17 = -0.34, putting the middle
            // dot (at 0.34) on the control's origin.
            getTransform().setPositionX( -(mTotalPages / 2) * mItemWithWithPadding);
        }

        // The old dot is reset before the new one is lit, and -1 on either side skips that step.
        if(mTotalPages > 0 && mCurrentPage != currentPage) {
            if( mCurrentPage != -1 ){
                mItemViews.get( mCurrentPage ).getRenderData().setMaterial( mNotSelectedMaterial );
            }
            mCurrentPage = currentPage;
            if( mCurrentPage != -1 ){
                mItemViews.get( mCurrentPage ).getRenderData().setMaterial( mSelectedMaterial );
            }
        }

    }

}
