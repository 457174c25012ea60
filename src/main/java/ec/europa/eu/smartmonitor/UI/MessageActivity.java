/*
 * Shows a title and text taken from intent extras, makes sure the monitoring and upload services
 * are started through the application, and records a "Message read" analytics event tagged with
 * the device identifier.
 */
package ec.europa.eu.smartmonitor.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;

public class MessageActivity extends Activity {
    TextView title;
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((IApplicationBindedToService)getApplication()).initiateConnectionToService();

        setContentView(R.layout.message_activity);

        // The views are kept in fields so that onNewIntent can update them without inflating the
        // layout again.
        title =(TextView)findViewById(R.id.message_title);
        text =(TextView)findViewById(R.id.message_text);
        title.setText(getIntent().getStringExtra("title"));
        text.setText(getIntent().getStringExtra("text"));

        DeviceAuthParameters devParams = new DeviceAuthParameters(this);
        // Crash analytics log
        Answers.getInstance().logCustom(new CustomEvent("Message read")
                .putCustomAttribute("InstanceId", devParams.getDeviceId())
                .putCustomAttribute("Message", ""));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later intent delivered to this same instance replaces both texts, and a missing extra
        // leaves that view empty.
        title.setText(intent.getStringExtra("title"));
        text.setText(intent.getStringExtra("text"));

    }
}
