/*
 * A grid cell view that sends added children into an inner Container, sizes that container, shows
 * an optional title and shows or hides a button layout with animations. setup must run before any
 * other method, because it looks up the container, button layout and title views that the others
 * use; the adapter calls it on every getView. One mAnimationEnded flag is shared by the in and out
 * animations, so neither starts while the other runs. removeImageViews and sendButtonsToBack
 * manage the child order inside the container.
 */
package com.zenratra.keosklib.cover.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CustomGridItemView extends RelativeLayout {
    /**
     * mAnimationEnded starts true so the first show or hide can animate. It turns false when an
     * animation starts and back to true in that animation's onAnimationEnd.
     */
    Container mContainer; private boolean mAnimationEnded = true; private LinearLayout mButtonContainer; private TextView mTitleTextView; private static final long ANIMATION_DURATION = 400;


    public CustomGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        // Children go into the inner container, not into this layout, so setup must have set
        // mContainer before the adapter adds image views.
        mContainer.addView(child);
    }

    public void setBottomMargin(int marginPx){
        LayoutParams params = (LayoutParams) mContainer.getLayoutParams();
        if (params == null){
            //noinspection ResourceType
            params = new LayoutParams(Util.convertDpToPx(getContext(),Dimensions.GRID_ITEM_VIEW_WIDTH), Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_HEIGHT));
        }
        // The height is the fixed item height plus the margin. For example, a marginPx of 40 makes
        // the container 40 px taller. The matching bottom padding on the title keeps the title
        // above that extra space.
        params.height = Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_HEIGHT) + marginPx;
        params.addRule(CENTER_HORIZONTAL);
        mContainer.setLayoutParams(params);
        mTitleTextView.setPadding(0,0,0,marginPx);
    }


    public void setup() {
        // This runs on every bind and resets the size and title visibility, so a recycled view
        // drops the previous item's bottom margin and title.
        mContainer = (Container) findViewById(R.id.grid_item_container);
        LayoutParams params = new LayoutParams(Util.convertDpToPx(getContext(),Dimensions.GRID_ITEM_VIEW_WIDTH), Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_HEIGHT));
        params.addRule(CENTER_HORIZONTAL);
        mContainer.setLayoutParams(params);
        mButtonContainer = (LinearLayout) mContainer.findViewById(R.id.grid_button_layout_container);
        mTitleTextView = (TextView) mContainer.findViewById(R.id.grid_subcategorie_title);
        mTitleTextView.setVisibility(GONE);
        mTitleTextView.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.ARMATA));
    }


    public View getButtonLayoutContainer() {
        return mButtonContainer;
    }

    public boolean areButtonsVisible(){
        return mButtonContainer.getVisibility() == VISIBLE;
    }

    public void setTitle(String title){
        // A null title leaves the view as it is, which is hidden after setup.
        if (title != null){
            mTitleTextView.setText(title);
            mTitleTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Brings the buttons to the front and starts the animation moving them in,
     * unless a previous button animation is still running.
     */
    public void startButtonAnimation() {
        mButtonContainer.bringToFront();
        // While an earlier animation is still running, the call only brings the buttons to the
        // front and starts nothing.
        if (mAnimationEnded) {
            // button in
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.grid_button_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimationEnded = true;
                }
            });
            anim.setDuration(ANIMATION_DURATION);
            anim.setFillAfter(true);
            mButtonContainer.startAnimation(anim);
            mAnimationEnded = false;
        }
    }

    /**
     * Hides the buttons if they are visible by a 'fly out' animation effect
     * @param animate {@code true} if an animation should be used, {@code false} to hide directly
     */
    public void hideButtonsIfVisible(boolean animate) {
        if (mButtonContainer.getVisibility() == VISIBLE) {
            mButtonContainer.bringToFront();
            if (mAnimationEnded) {
                // button out
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.grid_button_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The container is set to GONE only when the fly-out ends, so
                        // areButtonsVisible stays true during the animation.
                        mButtonContainer.setVisibility(GONE);
                        mAnimationEnded = true;
                        sendButtonsToBack();
                    }
                });
                if (animate){
                    anim.setDuration(ANIMATION_DURATION);
                } else {
                    // A zero duration still runs the listener, so the buttons are hidden and
                    // reordered just as in the animated path.
                    anim.setDuration(0);
                }
                mButtonContainer.startAnimation(anim);
                mAnimationEnded = false;
            }
        }
    }

    /**
     * Moves child 0 to the front childCount minus 2 times. For example, with children a, b, c, d,
     * e, three moves give d, e, a, b, c. The two children that were last now draw beneath the
     * rest. With fewer than three children the loop does not run.
     */
    private void sendButtonsToBack(){
        int childs = mContainer.getChildCount();
        int loop = childs-2;
        for (int i = 0; i < loop; i++) {
            mContainer.getChildAt(0).bringToFront();
        }
    }



    /**
     * Remove all image views from this view.
     */
    public void removeImageViews(){
        // Children are gathered first and removed afterwards, so removing them does not shift the
        // indexes being scanned. Only ImageView children are removed; the button layout and the
        // title stay.
        List<View> remove = new ArrayList<View>();
        for (int x= 0; x < mContainer.getChildCount(); x++) {
            if (mContainer.getChildAt(x) instanceof ImageView){
                remove.add(mContainer.getChildAt(x));
            }
        }
        for (View temp : remove){
            mContainer.removeView(temp);
        }
    }
}
