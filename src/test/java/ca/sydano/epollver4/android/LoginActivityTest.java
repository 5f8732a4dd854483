package ca.sydano.epollver4.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import Controller.Global;

import Model.DB.User;
import Model.Enum.UserStatus;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void onlineLoginStoresUserAndOpensFormList() throws Exception {
        LoginActivity login = startApp();
        typeLogin(login, "ali", "ali123");
        Intent next = nextStarted(login);
        assertEquals(FormListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UserStatus.ValidInServer, Global.UserStatus);
        assertEquals("a1b2c3", Global.UserId);
        assertNotNull(User.find(User.class, "USERNAME = ?", "ali").get(0));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ارتباط با سرور برقرار است", ShadowToast.getTextOfLatestToast());
    }
}
