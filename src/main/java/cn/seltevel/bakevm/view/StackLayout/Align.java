package cn.seltevel.bakevm.view.StackLayout;

/**
 * Where the cards behind the front card peek out.
 */
public enum Align {
    /**
     * StackLayoutManager lays cards out the same way whatever this value is.
     */
    TOP
}
