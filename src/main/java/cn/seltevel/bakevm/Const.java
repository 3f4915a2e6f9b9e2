/*
 * Groups the app's string constants; Sp holds the SharedPreferences key names, so every read and
 * write of one setting must go through the same constant to reach the same stored value.
 */
package cn.seltevel.bakevm;

public class Const {

    /**
     * SharedPreferences keys
     */
    public static class Sp {
        /**
         * Each value here is the literal key stored in the preferences file, so changing a string
         * orphans values already saved under the old key.
         */
        public static final String Age_Max = "age.max";
        public static final String Age_Min = "age.min";
        public static final String Age_Setting = "age.setting";
        public static final String Sex_Setting = "sex.setting";
        public static final String Main_UI_Style = "main.ui.style";
        public static final String Note = "note";
        public static final String Note_Account_Id = "note.account.id";
        public static final String Notification_Storage = "notification.storage";
    }
}
