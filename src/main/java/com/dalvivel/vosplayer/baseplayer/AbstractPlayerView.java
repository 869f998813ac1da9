/*
 * The base view of a player. It keeps one AbstractPlayer reference that the lifecycle methods and
 * refreshPlayer of subclasses act upon.
 */
package com.dalvivel.vosplayer.baseplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The view that renders a player. refreshPlayer builds the player that getPlayer returns.
 */
public abstract class AbstractPlayerView extends FrameLayout {

    /**
     * Null until setPlayer is called; getPlayer returns whatever was set last, unchecked.
     */
    private AbstractPlayer player;

    public AbstractPlayerView(Context context) {
        super(context);
    }

    public AbstractPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AbstractPlayer getPlayer() {
        return player;
    }

    public void setPlayer(AbstractPlayer player) {
        this.player = player;
    }

    public abstract void init();

    public abstract void refreshPlayer(boolean isLowLatency);

    public abstract void disableNativeControl();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    /**
     * The container into which overlay views are placed.
     */
    public abstract ViewGroup getOverlayViewContainer();

    public abstract void setControllerVisibility(boolean visible);
}
