package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvelix.api.CallBack;
import com.cyvelix.init.CYVELIXConfig;
import com.cyvelix.init.CYVELIXInitializer;
import com.cyvelix.init.UserInfo;

/**
 * An example host app's screen: it sets the SDK up, logs in to the help desk named in its intent
 * ("help_address", "appid") and, on success, opens the screen asked for in "screen": help,
 * feedback or list. On failure it shows the message.
 */
public class HostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows until init reports, then holds its message.
        final TextView status = new TextView(this);
        status.setText("正在登录...");
        setContentView(status);

        CYVELIXInitializer.initialize(this);
        UserInfo userInfo = new UserInfo();
        // A missing extra leaves the value null.
        userInfo.setAppId(getIntent().getStringExtra("appid"));
        userInfo.setEmail("demo@example.com");
        userInfo.setName("示例用户");
        userInfo.setHelpAddress(getIntent().getStringExtra("help_address"));
        final String screen = getIntent().getStringExtra("screen");
        CYVELIXConfig.INSTANCE.init(this, userInfo, new CallBack() {
            @Override
            public void onSuccess(String result) {
                status.setText(result);
                // Any other screen value, null included, opens the help center.
                if ("feedback".equals(screen)) {
                    CYVELIXConfig.INSTANCE.startFeedBackActivity(HostActivity.this);
                } else if ("list".equals(screen)) {
                    CYVELIXConfig.INSTANCE.startFeedBackListActivity(HostActivity.this);
                } else {
                    CYVELIXConfig.INSTANCE.startHelpCenterActivity(HostActivity.this, 0);
                }
            }

            @Override
            public void onFailure(String result) {
                status.setText(result);
            }
        });
    }
}
