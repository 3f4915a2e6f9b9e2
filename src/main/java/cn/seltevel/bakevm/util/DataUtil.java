/*
 * Computes a person's age from a birthday string.
 */
package cn.seltevel.bakevm.util;

import java.util.Calendar;

public class DataUtil {

    /**
     * Age in whole years today of someone born on birthday ("yyyy-MM-dd").
     */
    public static int getYear(String birthday) {
        String[] parts = birthday.split("-");
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added to compare it with the parsed month.
        int nowMonth = now.get(Calendar.MONTH) + 1;
        int age = now.get(Calendar.YEAR) - Integer.parseInt(parts[0]);
        // Before the birthday in the current year, the plain year difference is one too high, so
        // it is reduced by one.
        if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }
}
