/*
 * Forwards an incoming deep link to AppActivity: each launch or new intent copies the intent's URI
 * into the static urlParameter and starts AppActivity with that URI and launch place "2". On first
 * creation the activity finishes right after forwarding, so it never stays on screen.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DeepLinkActivity extends AppCompatActivity {

    public static Uri urlParameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startAppActivity();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent() in startAppActivity see the new link, not
        // the one that first launched this activity.
        setIntent(intent);
        startAppActivity();
    }

    private void startAppActivity() {
        Intent nIntent = getIntent();
        if (nIntent != null) {
            Uri data = nIntent.getData();
            // Overwritten on every forward, so an intent without data resets it to null; being
            // public static, it holds the latest link for any reader.
            urlParameter = data;
        }

        Intent intent = new Intent(getApplicationContext(), AppActivity.class);
        // NEW_TASK is required because the application context, not an activity, starts
        // AppActivity; CLEAR_TOP with SINGLE_TOP brings back a running AppActivity instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("cfLaunchPlace", "2");
        if (urlParameter != null) {
            intent.setData(urlParameter);
        }
        getApplicationContext().startActivity(intent);
    }
}
