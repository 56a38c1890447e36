/*
 * Tests SDK start-up and account calls against the per-test server: image loader setup, login,
 * push tokens and custom fields. Logins go through SdkTestBase.login(UserInfo), which waits and
 * returns the success and failure messages. A refused login also changes later screen launches,
 * which then show the refusal in a dialog instead of starting an activity.
 */
package com.valvavia.cyvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.cyvelix.api.FieldCallBack;
import com.cyvelix.init.CYVELIXConfig;
import com.cyvelix.init.CYVELIXInitializer;
import com.cyvelix.init.UserInfo;
import com.cyvelix.model.TicketField;
import com.cyvelix.utils.SDKPreference;
import com.kf5.support.imageloader.core.KF5ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: set-up, log in, push tokens and custom fields. */
public class SetupAndLoginTest extends SdkTestBase {

    @Test
    public void initializeConfiguresTheImageLoader() {
        // setUp already initialized the loader, so destroying it first means the display below
        // works only if this second initialize configures it again.
        KF5ImageLoader.getInstance().destroy();
        CYVELIXInitializer.initialize(host);
        ImageView image = new ImageView(host);
        // An empty uri shows the configured "image_loading" picture; without a configuration it throws.
        KF5ImageLoader.getInstance().displayImage("", image);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void loginWithOrWithoutPasswordOpensTheScreens() {
        assertEquals("登录成功", login(userInfo(EMAIL, "secret"))[0]);
        // Repeating a login with the same credentials succeeds again instead of being refused.
        assertEquals("登录成功", login(userInfo(EMAIL, "secret"))[0]);
        assertNotNull(SDKPreference.getUser(host).getJwtToken());
        // A different email with an empty password is accepted as well.
        assertEquals("登录成功", login(userInfo("other@example.com", ""))[0]);
        CYVELIXConfig.INSTANCE.startFeedBackListActivity(host);
        next(LookFeedBackActivity.class);
    }

    @Test
    public void refusedLoginShowsItsMessageInsteadOfAScreen() {
        login(userInfo(EMAIL, "secret"));
        // After a login with "secret", the same email with another password gets the failure
        // message.
        assertEquals("密码错误", login(userInfo(EMAIL, "wrong"))[1]);
        CYVELIXConfig.INSTANCE.startHelpCenterActivity(host, 0);
        // Nothing is started; the refusal message appears in a dialog instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(dialogText().contains("密码错误"));
        UserInfo offline = userInfo(EMAIL, "secret");
        offline.setHelpAddress("localhost:1");
        // Port 1 is not the server's, so init fails, and only the presence of a failure message is
        // checked.
        assertNotNull(login(offline)[1]);
    }

    @Test
    public void pushTokensAreSavedAndDeleted() {
        login();
        CYVELIXConfig.INSTANCE.savePushToken(host, "device-1");
        // Saving and deleting a token are asynchronous, so each step waits until the server's list
        // for the email reflects it.
        waitFor(() -> server.pushTokens(EMAIL).contains("device-1"));
        CYVELIXConfig.INSTANCE.deletePushToken(host, "device-1");
        waitFor(() -> server.pushTokens(EMAIL).isEmpty());
    }

    @Test
    public void customFieldsReachTheCaller() {
        login();
        final List<TicketField> fields = new ArrayList<>();
        CYVELIXConfig.INSTANCE.getCustomField(host, new FieldCallBack() {
            @Override
            public void success(List<TicketField> list) {
                fields.addAll(list);
            }

            @Override
            public void failure(String message) {
                // Any failure callback fails the test with its message.
                throw new AssertionError(message);
            }
        });
        waitFor(() -> !fields.isEmpty());
        assertEquals(2, fields.size());
        // The fields arrive in server order, and the first has name field_1 and its display title.
        assertEquals("field_1", fields.get(0).getName());
        assertEquals("设备型号", fields.get(0).getTitle());
    }
}
