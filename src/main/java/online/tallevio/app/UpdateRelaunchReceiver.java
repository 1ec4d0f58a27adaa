/*
 * Reacts to this package being replaced by opening UpdateInstallActivity on its completion page.
 */
package online.tallevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the update completion screen once this package has been replaced.
 */
public final class UpdateRelaunchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // Only the package-replaced broadcast leads to the completion screen; anything else is
        // ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        try {
            Intent successScreen = new Intent(context, UpdateInstallActivity.class);
            successScreen.setAction(UpdateInstallActivity.ACTION_SHOW_UPDATE_COMPLETE);
            // NEW_TASK is required to start an activity from a receiver context, and the other two
            // flags reuse an existing instance of the screen.
            successScreen.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            context.startActivity(successScreen);
        } catch (Exception ignored) {
            // The completion screen is optional; launch failures are ignored.
        }
    }
}
