package uk.dralarix.sinach;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts the app's sections and hands links and e-mails to other apps.
 */
public class ActivityLauncher {

    /**
     * Opens a section by its simple class name: an Activity is started (with the asset page to
     * show, if any); any other section is created and its runIntent(Context) called.
     */
    public static boolean openSection(Context context, String className, String navigationPage) {
        try {
            Class<?> section = Class.forName(context.getPackageName() + "." + className);
            if (Activity.class.isAssignableFrom(section)) {
                Intent intent = new Intent(context, section);
                if (navigationPage != null && !navigationPage.equals("")) {
                    intent.putExtra("uk.dralarix.sinach.NAVIGATION_PAGE", navigationPage);
                }
                context.startActivity(intent);
            } else if (section == Email32181.class) {
                new Email32181().runIntent(context);
            } else {
                return false;
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens an in-app link, andromo://Section/page.html, in the named section.
     */
    public static boolean launch(Activity activity, Uri uri) {
        String section = uri.getHost();
        return section != null && openSection(activity, section, uri.getPath());
    }

    /** Lets another app view the URL; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that opens a messaging app for an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the e-mail composer with the recipient, subject and text filled in. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }
}
