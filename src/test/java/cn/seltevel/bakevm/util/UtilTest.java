/*
 * Calls the static helpers directly; the click test moves the simulated clock with
 * ShadowSystemClock instead of sleeping.
 */
package cn.seltevel.bakevm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.listener.NoMoreClickListener;

/** The rules that the list rows, the refresh button and the collected sentences rest on. */
public class UtilTest extends AppTest {

    @Test
    public void distanceIsInMetres() {
        // Beijing Tiananmen to Shanghai People's Square: about 1068 km
        double metres = CountUtil.getDistance(39.9087, 116.3975, 31.2304, 121.4737);
        // The 5000 m tolerance around 1068000 m also pins the unit to metres, since a result in
        // kilometres would be about 1068.
        assertEquals(1068000, metres, 5000);
        // Identical points give zero.
        assertEquals(0, CountUtil.getDistance(30, 120, 30, 120), 0.001);
    }

    @Test
    public void ageCountsWholeYearsFromTheBirthday() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -30);
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Born 30 years and one day ago, this year's birthday has passed, so the age is 30.
        assertEquals(30, DataUtil.getYear(format.format(day.getTime())));
        day.add(Calendar.DAY_OF_MONTH, 2);
        // Two days later the birthday is tomorrow, so the thirtieth year is not yet counted: 29.
        assertEquals(29, DataUtil.getYear(format.format(day.getTime())));
    }

    @Test
    public void hexTextDecodesTwoCharactersPerByte() {
        assertArrayEquals(new byte[]{(byte) 0x89, 0x50, 0x00, (byte) 0xff}, NetUtil.hexStringToBytes("895000ff"));
        // Upper-case hex digits decode like lower-case ones.
        assertArrayEquals(new byte[]{(byte) 0xab}, NetUtil.hexStringToBytes("AB"));
    }

    @Test
    public void aSecondClickWithinThreeSecondsIsRefused() {
        final int[] accepted = new int[1];
        final int[] refused = new int[1];
        NoMoreClickListener listener = new NoMoreClickListener() {
            @Override
            public void OnMoreClick(View v) {
                accepted[0]++;
            }

            @Override
            public void OnMoreErrorClick() {
                refused[0]++;
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(listener);
        view.performClick();
        ShadowSystemClock.advanceBy(2900, TimeUnit.MILLISECONDS);
        // 2900 ms after an accepted click falls inside the 3000 ms window, so OnMoreErrorClick
        // runs instead.
        view.performClick();
        assertEquals(1, accepted[0]);
        assertEquals(1, refused[0]);
        ShadowSystemClock.advanceBy(3000, TimeUnit.MILLISECONDS);
        // 5900 ms after the first accepted click, the third click is accepted.
        view.performClick();
        assertEquals(2, accepted[0]);
    }

    @Test
    public void theSentenceListKeepsAddsAndRemovals() {
        Context context = RuntimeEnvironment.getApplication();
        // A key never written reads as an empty list.
        assertEquals(0, SharedPrefsStrListUtil.getStrListValue(context, "app").size());
        SharedPrefsStrListUtil.putStrListValue(context, "app", Arrays.asList("早上好", "晚安", "你好"));
        SharedPrefsStrListUtil.removeStrListItem(context, "app", "晚安");
        // Removal keeps the order of the remaining items.
        assertEquals(Arrays.asList("早上好", "你好"), SharedPrefsStrListUtil.getStrListValue(context, "app"));
    }
}
