/*
 * Drives a stack of menu pages held in the ViewFlipper found inside the given frame.
 * flipperAnimation adds a page and slides forward, and both the page's back arrow and handleBack
 * slide backward and drop appended pages. Before each backward slide, the subclass hook
 * onMenuBackButtonPressed runs: with true from the arrow, false from handleBack. An optional
 * switch image is hidden on every forward move and shown again when a backward out-animation ends
 * with one page left.
 */
package com.zenratra.keosklib.sidemenu.menuflipper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;

public  abstract class MenuLayout {

    public static final String MENU_SHOP_CATEGORY = "shopCategoryPosition";
    public static final String ARTICLE_SWITCH_STATE = "articleSwitchState";
    public static final String ARTICLE_SWITCH_SMARTICLE_STATE = "articleSwitchSmarticleState";
    public static final String ARTICLE_SWITCH_PDF_STATE = "articleSwitchPdfState";
    private final Context mContext;
    protected final ViewFlipper mViewFlipper;
    protected LayoutInflater mInflater;
    private ImageView mArticlePdfSwitch;
    private Animation mOutAnimation;
    /**
     * False by default: a forward move then first drops the last extra page, so two pages swap
     * their top page instead of growing to three.
     */
    private boolean mAddBuyLayout;

    public MenuLayout(Context applicationContext, FrameLayout menuFrameLayout){
        mContext = applicationContext;
        // The frame must contain R.id.view_flipper; otherwise this is null and every later flipper
        // call throws.
        mViewFlipper = (ViewFlipper) menuFrameLayout.findViewById(R.id.view_flipper);
        mInflater = LayoutInflater.from(mContext);
        mAddBuyLayout = false;
    }
    public void setArticlePdfSwitch( ImageView articleSwitch ){
        mArticlePdfSwitch = articleSwitch;
    }
    public void jumpFromPages( boolean addBuyLayout  ) {
        mAddBuyLayout = addBuyLayout;
    }
    public void flipperAnimation(final View listView, boolean showSearch) {
        if( mArticlePdfSwitch != null )
            mArticlePdfSwitch.setVisibility(View.INVISIBLE);
        // Example: children [root, A] with the flag false become [root], then [root, B] once the
        // new page is added.
        if( mViewFlipper.getChildCount() > 1 && ! mAddBuyLayout)  //remove last child if forward animation!
            mViewFlipper.removeView( mViewFlipper.getChildAt( mViewFlipper.getChildCount() - 1 ) );
        if( listView != null ) {
            // A view can have only one parent, and addView throws IllegalStateException if it is
            // still attached elsewhere, so it is detached first.
            if( listView.getParent() != null )
                ((ViewGroup)listView.getParent()).removeView( listView );
            mViewFlipper.addView( listView );
        }
        // listView is dereferenced here and below, so it must be non-null in practice even though
        // the add step checks for null.
        if( ! showSearch ) {
            View searchBar = listView.findViewById( R.id.shop_search );
            if( searchBar != null )
                searchBar.setVisibility(View.GONE);
        }
        mViewFlipper.setInAnimation( AnimationUtils.loadAnimation( mContext, R.anim.shop_pressed_enter ) );
        mViewFlipper.setOutAnimation( AnimationUtils.loadAnimation( mContext, R.anim.shop_pressed_exit ) );
        mViewFlipper.showNext();

        // Each page layout must contain R.id.back_arrow. Its selected state is cleared because a
        // reused page may still show it selected from an earlier press.
        final View backArrow = listView.findViewById( R.id.back_arrow );
        backArrow.setSelected(false);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subclass hook runs before any backward animation is configured.
                onMenuBackButtonPressed(true);
                backArrow.setSelected(true);
                mOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.previous_out);
                mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Fires only after the out-animation finishes, and reveals the switch only
                        // if the flipper is back to its root page.
                        if (mArticlePdfSwitch != null && mViewFlipper.getChildCount() == 1)
                            mArticlePdfSwitch.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.previous_in));
                mViewFlipper.setOutAnimation(mOutAnimation);
                mViewFlipper.showPrevious();
                // Strips every page beyond the first, so the arrow always returns to the root
                // whatever the depth: three children become one.
                while( mViewFlipper.getChildCount() > 1 ) //remove appended children if backwards animation!
                    mViewFlipper.removeView( mViewFlipper.getChildAt( mViewFlipper.getChildCount() - 1 ) );
            }
        });
    }
    public boolean handleBack() {
        boolean handled;
        // getChildAt returns null past the last index, so this branch needs at least two pages. At
        // the root it returns false so the caller can handle back itself.
        if( mViewFlipper.getChildAt(1) != null ) {
            onMenuBackButtonPressed( false );
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.previous_in));
            mOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.previous_out);
            mViewFlipper.setOutAnimation(mOutAnimation);
            mViewFlipper.showPrevious();
            // Unlike the back arrow, this drops only the last page, going back one level: three
            // children become two.
            mViewFlipper.removeView(mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1));
            mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if( mArticlePdfSwitch != null && mViewFlipper.getChildCount() == 1 )
                        mArticlePdfSwitch.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            handled = true;
        }else
            handled = false;
        return handled;
    }
    /**
     * Called with true from the page's back arrow and false from handleBack.
     */
    public abstract void onMenuBackButtonPressed( boolean fromBackArrow );

}
