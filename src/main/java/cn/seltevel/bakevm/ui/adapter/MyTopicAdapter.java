package cn.seltevel.bakevm.ui.adapter;

/**
 * Adapter of the "my topics" list; MytopicActivity only declares a field of this type.
 */
public class MyTopicAdapter {
}
