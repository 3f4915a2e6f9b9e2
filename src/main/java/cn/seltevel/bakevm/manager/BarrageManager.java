/*
 * Holds six independent integer lists in one lazily created instance so that different parts of
 * the app can share them. Each list stays null until its setter is called. Each getter returns the
 * very list that was set, so a change made through it is seen by every holder.
 */
package cn.seltevel.bakevm.manager;

import java.util.List;

public class BarrageManager {
    private static BarrageManager barrageManager;

    /**
     * No setter copies its argument, so a caller that later changes a list it passed in also
     * changes the stored value.
     */
    private List<Integer> ai1;
    private List<Integer> ai2;
    private List<Integer> ai3;
    private List<Integer> ai4;
    private List<Integer> ai5;
    private List<Integer> ai6;

    private BarrageManager() {

    }

    public static BarrageManager getInstance() {
        if (barrageManager == null) {
            barrageManager = new BarrageManager();
        }
        return barrageManager;
    }

    public List<Integer> getAi1() {
        return ai1;
    }

    public void setAi1(List<Integer> ai1) {
        this.ai1 = ai1;
    }

    public List<Integer> getAi2() {
        return ai2;
    }

    public void setAi2(List<Integer> ai2) {
        this.ai2 = ai2;
    }

    public List<Integer> getAi3() {
        return ai3;
    }

    public void setAi3(List<Integer> ai3) {
        this.ai3 = ai3;
    }

    public List<Integer> getAi4() {
        return ai4;
    }

    public void setAi4(List<Integer> ai4) {
        this.ai4 = ai4;
    }

    public List<Integer> getAi5() {
        return ai5;
    }

    public void setAi5(List<Integer> ai5) {
        this.ai5 = ai5;
    }

    public List<Integer> getAi6() {
        return ai6;
    }

    public void setAi6(List<Integer> ai6) {
        this.ai6 = ai6;
    }
}
