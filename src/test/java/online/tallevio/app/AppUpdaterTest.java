package online.tallevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private Stub server;

    private ActivityController<MainActivity> launchWithServerOffering(String version) throws Exception {
        server = new Stub("update", "--version", version);
        System.setProperty(AppUpdater.UPDATE_URL_PROPERTY, server.url("/tv_update.json"));
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    @Test
    public void sameVersionStartsTheWebsite() throws Exception {
        ActivityController<MainActivity> controller = launchWithServerOffering("1.0.7");
        assertEquals("https://tallevio.online/", MainActivityTest.loadedUrl(controller));
        assertEquals("GET /tv_update.json ", server.requests.get(0));
    }

    @Test
    public void newerVersionIsDownloadedAndCommittedToTheInstaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = launchWithServerOffering("1.0.10").get();
        assertNull(Start.awaitWebView(activity, text -> {}));
        assertTrue(server.requests.contains("GET /tallevio.apk "));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());

        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        // The host's installer fills the status in; Robolectric's shadow sends the intent bare.
        Intent status = shadowOf(activity).getNextStartedActivity()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        assertEquals(UpdateInstallActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(UpdateInstallActivity.ACTION_INSTALL_STATUS, status.getAction());
        UpdateInstallActivity page = Robolectric.buildActivity(UpdateInstallActivity.class, status).setup().get();
        assertEquals("อัปเดต TALLEVIO สำเร็จ", Start.loadingText(page.getWindow().getDecorView()));
    }

    @Test
    public void installNotAllowedSendsUserToTheSettingAndGoesOnAfterward() throws Exception {
        ActivityController<MainActivity> controller = launchWithServerOffering("1.0.8");
        assertEquals("โปรดอนุญาตให้ TALLEVIO ติดตั้งอัปเดต", awaitText(controller.get(), "โปรด"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals("https://tallevio.online/", MainActivityTest.loadedUrl(controller));
    }

    private static String awaitText(MainActivity activity, String prefix) throws Exception {
        for (int waited = 0; waited < 10_000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = Start.loadingText(activity.getWindow().getDecorView());
            if (text.startsWith(prefix)) return text;
            Thread.sleep(50);
        }
        return "";
    }

    @Test
    public void failureStatusShowsTheFailurePage() {
        Intent status = new Intent(UpdateInstallActivity.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED);
        UpdateInstallActivity page = Robolectric.buildActivity(UpdateInstallActivity.class, status).setup().get();
        assertEquals("อัปเดต TALLEVIO ไม่สำเร็จ", Start.loadingText(page.getWindow().getDecorView()));
    }

    @Test
    public void packageReplacedOpensTheCompletionPage() {
        new UpdateRelaunchReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        UpdateInstallActivity page = Robolectric.buildActivity(UpdateInstallActivity.class, opened).setup().get();
        assertEquals("อัปเดต TALLEVIO สำเร็จ", Start.loadingText(page.getWindow().getDecorView()));
    }
}
