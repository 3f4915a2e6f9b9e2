package cn.seltevel.bakevm.view.StackLayout;

/**
 * Settings of StackLayoutManager.
 */
public class Config {
    /** Scale of each card against the one in front of it. */
    public float secondaryScale;
    /** How much the front card shrinks while it is scrolled away (0.4 = down to 0.6). */
    public float scaleRatio;
    /** Cards drawn at a time, the front one included. */
    public int maxStackCount;
    /** Index of the card shown in front at first. */
    public int initialStackCount;
    /** Pixels by which each card behind peeks out. */
    public int space;
    /** Speed of the front card leaving, relative to the scroll. */
    public float parallex;
    /**
     * Not read by StackLayoutManager; TOP is the only value.
     */
    public Align align;
}
