/*
 * Reads an email recipient, subject and body from the application's string resources, passes them
 * to ActivityLauncher.sendEmail, and then logs an Email event with the recipient and subject.
 */
package uk.dralarix.sinach;

import android.content.Context;
import android.content.res.Resources;

public class Email32181 {
    public void runIntent(Context context) {
//Get recipient, subject and text resources
        Resources resources = context.getApplicationContext().getResources();
        String recipient = resources.getString(R.string.Email32181_address);
        String subject = resources.getString(R.string.Email32181_subject);
        String text = resources.getString(R.string.Email32181_text);
//Launch email
        ActivityLauncher.sendEmail(context, recipient, subject, text);
//Track action
        Analytics.logEvent("Email", recipient, subject);
    }
}
