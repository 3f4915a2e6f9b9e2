/*
 * Callback contract with a single no-argument finish method.
 */
package cn.seltevel.bakevm.iinterface;

public interface ApplyList {
    void finish();
}
