package cn.seltevel.bakevm.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.util.SpUtil;

public class LoginActivityTest extends AppTest {

    @Test
    public void theRightPasswordOpensTheMainScreen() {
        String name = unique("login");
        int guid = newUser(name, true, "1990-05-01");
        Intent next = signIn(name, PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(guid, UserManager.getInstance().getLoginEntity().getGuid());
        assertEquals(PASSWORD, SpUtil.findString("const.password"));
        MainActivity main = start(MainActivity.class, next);
        runFor(2000);
    }
}
