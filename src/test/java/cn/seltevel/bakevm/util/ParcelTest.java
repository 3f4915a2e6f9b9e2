/*
 * Each model is put in an Intent extra, the Intent is written to a Parcel and rebuilt, and the
 * copy is compared field by field; for the note, the raw bytes of both objects are compared as
 * well.
 */
package cn.seltevel.bakevm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.pojo.MediaNote;
import cn.seltevel.bakevm.pojo.Note;

/** Models travel between screens as Intent extras: every field the app reads survives. */
public class ParcelTest extends AppTest {

    private static <T extends Parcelable> T roundTrip(T value) {
        Intent intent = new Intent().putExtra("x", value);
        Parcel parcel = Parcel.obtain();
        // Writing the whole Intent, not only the value, follows the path that extras take between
        // screens.
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began; otherwise createFromParcel
        // would read from the end.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // The extras are unparcelled with this class loader, which must be able to load the model
        // class.
        back.setExtrasClassLoader(value.getClass().getClassLoader());
        T copy = back.getParcelableExtra("x");
        parcel.recycle();
        return copy;
    }

    private static byte[] bytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // marshall() gives the parcel's raw bytes, used to compare the whole written form of two
        // objects.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    @Test
    public void aNoteWithItsPictureSurvivesAParcel() {
        // The data field holds a MediaNote's JSON as an escaped string, which is parsed into the
        // note's picture part below.
        Note note = App.get().getGson().fromJson("{\"guid\":7,\"AccountID\":1001,\"GoodsID\":1002,"
                + "\"data\":\"{\\\"fileName\\\":\\\"chatPic_1.png\\\",\\\"miniType\\\":1,\\\"size\\\":42}\","
                + "\"createtime\":\"2026-01-02T03:04:05Z\",\"robot\":true}", Note.class);
        // hiden and the media note are set after parsing, so their round trip is checked too.
        note.setHiden(1);
        note.setMediaNote(App.get().getGson().fromJson(note.getData(), MediaNote.class));
        Note copy = roundTrip(note);
        assertEquals(7, copy.getGuid());
        assertEquals(1001, copy.getAccountID());
        assertEquals(1002, copy.getGoodsID());
        assertEquals(note.getData(), copy.getData());
        assertEquals("2026-01-02T03:04:05Z", copy.getCreatetime());
        assertTrue(copy.isRobot());
        assertEquals(1, copy.getHiden());
        // the picture part is written too: the copy writes the same bytes
        assertArrayEquals(bytes(note), bytes(copy));
    }

    @Test
    public void anAccountAndAPositionSurviveAParcel() {
        Account account = App.get().getGson().fromJson("{\"guid\":1005,\"nickname\":\"小王\",\"sex\":true,"
                + "\"birthday\":\"1990-05-06\",\"favorite\":\"爬山\",\"description\":\"你好\","
                + "\"latitude\":30.5,\"longitude\":120.25,\"robot\":true,\"AccountID\":1009}", Account.class);
        Account copy = roundTrip(account);
        assertEquals(1005, copy.getGuid());
        assertEquals("小王", copy.getNickname());
        assertTrue(copy.isSex());
        assertEquals("1990-05-06", copy.getBirthday());
        assertEquals("爬山", copy.getFavorite());
        assertEquals("你好", copy.getDescription());
        assertEquals(30.5, copy.getLatitude(), 0);
        assertEquals(120.25, copy.getLongitude(), 0);
        assertTrue(copy.isRobot());
        assertEquals(1009, copy.getAccountID());

        // LatLng is built directly rather than from JSON, and its two coordinates are checked.
        LatLng position = roundTrip(new LatLng(31.25, 121.5));
        assertEquals(31.25, position.latitude, 0);
        assertEquals(121.5, position.getLongitude(), 0);
    }
}
