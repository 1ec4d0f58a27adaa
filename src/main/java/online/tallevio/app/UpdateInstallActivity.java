/*
 * Turns package installer status intents, and a separate update-complete intent, into a
 * full-screen result page built in code. handleStatus is the single entry point for the first
 * intent and for later ones, and it routes by action. The complete action and STATUS_SUCCESS show
 * the success page, a pending-user-action status launches the system confirmation screen and
 * closes, and every other status shows a toast plus the failure page. The page offers one button
 * that brings MainActivity forward and one that ends the task. All sizes pass through dp so the
 * layout scales with screen density.
 */
package online.tallevio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Receives Android PackageInstaller status from TALLEVIO's in-app updater and
 * shows the result screen.
 */
public final class UpdateInstallActivity extends Activity {
    /**
     * Action expected on installer status deliveries. Intents carrying any other action, except
     * the completion one, just close the screen.
     */
    static final String ACTION_INSTALL_STATUS = "online.tallevio.app.action.UPDATE_INSTALL_STATUS";
    /**
     * Action used by UpdateRelaunchReceiver after the package is replaced. It needs no installer
     * extras.
     */
    static final String ACTION_SHOW_UPDATE_COMPLETE = "online.tallevio.app.action.SHOW_UPDATE_COMPLETE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleStatus(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the status being handled.
        setIntent(intent);
        handleStatus(intent);
    }

    private void handleStatus(Intent intent) {
        // With no intent there is nothing to report, so the screen closes without showing a page.
        if (intent == null) {
            finish();
            return;
        }

        if (ACTION_SHOW_UPDATE_COMPLETE.equals(intent.getAction())) {
            showInstallSuccess();
            return;
        }

        if (!ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            finish();
            return;
        }

        // A missing status extra defaults to failure, so an incomplete intent lands on the failure
        // page with status 1 in the toast.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer supplies its own confirmation activity as the EXTRA_INTENT parcelable.
            // Without it the install cannot continue, so the case is reported as a failure.
            Intent confirmationIntent = getConfirmationIntent(intent);
            if (confirmationIntent == null) {
                Toast.makeText(this, "Android ต้องการยืนยันการติดตั้ง แต่เปิดหน้าติดตั้งไม่ได้", Toast.LENGTH_LONG).show();
                showInstallFailure();
                return;
            }

            try {
                startActivity(confirmationIntent);
            } catch (Exception confirmError) {
                Toast.makeText(this, "เปิด Android Package Installer ไม่สำเร็จ", Toast.LENGTH_LONG).show();
                showInstallFailure();
                return;
            }
            // This screen closes once the confirmation screen has started. The installer's final
            // result arrives later as a separate status intent.
            finish();
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            showInstallSuccess();
            return;
        }

        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // The installer's message is shown when it is present. Otherwise the toast falls back to
        // the raw status number, e.g. a blank message with status 3 shows the status label
        // followed by 3.
        String detail = statusMessage == null || statusMessage.trim().isEmpty()
            ? "สถานะ " + status
            : statusMessage;
        Toast.makeText(this, "อัปเดต TALLEVIO ไม่สำเร็จ: " + detail, Toast.LENGTH_LONG).show();
        showInstallFailure();
    }

    @SuppressWarnings("deprecation")
    private Intent getConfirmationIntent(Intent intent) {
        // API 33 added the typed getParcelableExtra overload. Older releases need the untyped,
        // deprecated one, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void showInstallSuccess() {
        setContentView(buildResultView(
            "อัปเดต TALLEVIO สำเร็จ",
            "ติดตั้งเวอร์ชันใหม่เรียบร้อยแล้ว",
            true
        ));
    }

    private void showInstallFailure() {
        setContentView(buildResultView(
            "อัปเดต TALLEVIO ไม่สำเร็จ",
            "ท่านสามารถกลับเข้า TALLEVIO แล้วลองอัปเดตอีกครั้ง",
            true
        ));
    }

    /**
     * Builds a black vertical page holding the logo, the title, the message and a button row. Both
     * callers pass showOpenButton as true.
     */
    private View buildResultView(String title, String message, boolean showOpenButton) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(36), dp(36), dp(36), dp(36));
        page.setBackgroundColor(Color.BLACK);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(140), dp(140));
        logoParams.bottomMargin = dp(20);
        page.addView(logo, logoParams);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(24);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        page.addView(titleView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView messageView = new TextView(this);
        messageView.setText(message);
        messageView.setTextColor(0xFFCCCCCC);
        messageView.setTextSize(16);
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dp(10);
        messageParams.bottomMargin = dp(26);
        page.addView(messageView, messageParams);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);

        Button openButton = resultButton("เปิด TALLEVIO", true);
        openButton.setOnClickListener(v -> reopenTallevio());
        if (showOpenButton) {
            buttonRow.addView(openButton, actionParams());
        }

        Button closeButton = resultButton("เสร็จสิ้น", false);
        // Ending the task also removes this screen's task, unlike the plain finish used after
        // reopening.
        closeButton.setOnClickListener(v -> finishAndRemoveTask());
        LinearLayout.LayoutParams closeParams = actionParams();
        closeParams.leftMargin = dp(14);
        buttonRow.addView(closeButton, closeParams);

        page.addView(buttonRow, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Explicit focus links let a remote's left and right keys move between the two buttons.
        // Initial focus goes to the open button.
        openButton.setNextFocusRightId(closeButton.getId());
        closeButton.setNextFocusLeftId(openButton.getId());
        openButton.requestFocus();
        return page;
    }

    private Button resultButton(String text, boolean primary) {
        Button button = new Button(this);
        // A generated id gives each button a unique id that the setNextFocus calls can refer to.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(18);
        button.setTextColor(Color.WHITE);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(28), dp(12), dp(28), dp(12));
        button.setBackground(buttonBackground(primary, false));
        // Each focus change builds a fresh background. The focused button shows a 3 dp white
        // border, and the unfocused one a 1 dp translucent border.
        button.setOnFocusChangeListener((view, focused) ->
            button.setBackground(buttonBackground(primary, focused))
        );
        return button;
    }

    private GradientDrawable buttonBackground(boolean primary, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(8));
        drawable.setColor(primary ? 0xFFD21C14 : 0xFF242424);
        drawable.setStroke(dp(focused ? 3 : 1), focused ? Color.WHITE : 0x66FFFFFF);
        return drawable;
    }

    private LinearLayout.LayoutParams actionParams() {
        return new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
    }

    private void reopenTallevio() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity instance forward
            // instead of stacking a new one, and NEW_TASK lets it start in its own task.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
            );
            startActivity(intent);
        } catch (Exception ignored) {
            // Launch failures are ignored; the screen closes either way.
        }
        // finish runs whether or not the launch succeeded.
        finish();
    }

    private int dp(int value) {
        // Converts density-independent units to pixels with rounding. For example, density 2.0
        // makes dp(36) 72 px, and density 1.5 makes dp(3) 5 px (4.5 rounded up).
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
