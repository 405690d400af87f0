/*
 * Static helpers that turn uris into intents: view or send-to intents for other apps, and explicit
 * intents for the app's own activities, found by class name.
 */
package com.elrebex.online13;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intents that hand links over to other apps or to the app's own screens.
 */
final class IntentUtils {

    static final String EXTRA_NAVIGATION_PAGE = "com.elrebex.online13.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /** An intent for a message link (sms, smsto) or, for any other scheme, a view intent. */
    static Intent createIntent(Uri uri, String scheme) {
        // The scheme is compared exactly, so "SMS" gets a view intent.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** Opens the url in another app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the app screen that an app uri names: andromo://ClassName/page, where the optional
     * page goes to the screen as its navigation page.
     */
    static boolean startActivityForUri(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + name));
            String page = uri.getPath();
            // A bare "/" means no page, so the extra is left off.
            if (page != null && !page.isEmpty() && !page.equals("/")) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }
}
