/*
 * An ImageView that, in every constructor, loads an animation resource looked up by name through
 * ResHelper and gives it a linear interpolator, so the animation is ready as soon as the view is
 * built.
 */
package com.cmic.gen.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.m4399.operate.ResHelper;

public class LoadingImageView extends ImageView {

    /**
     * Holds the loaded animation. It is null only until initAnimation runs, which each constructor
     * does before returning.
     */
    private Animation animation = null;
    private LinearInterpolator lin = null;

    public LoadingImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
        initAnimation();
    }

    public LoadingImageView(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
        initAnimation();
    }

    public LoadingImageView(Context paramContext)
    {
        super(paramContext);
        initAnimation();
    }

    /**
     * This method is protected and called from the superclass constructors, so a subclass override
     * runs before the subclass's own fields are initialised. The linear interpolator keeps the
     * animation at a constant rate, with no easing at start or end.
     */
    protected void initAnimation() {
        animation = AnimationUtils.loadAnimation(this.getContext(), ResHelper.getAnimId(this.getContext(), "umcsdk_anim_loading"));
        lin = new LinearInterpolator();
        animation.setInterpolator(lin);
    }

}
