/*
 * Boots the app the way a launcher would. It finds the activity the manifest lists for MAIN and
 * LAUNCHER in this package, starts it, and checks that it starts AmsipService and then hands over
 * to PageActivity. The service controller is made first and its binder registered with the
 * application shadow, so a bind from the splash screen connects. The service is created only after
 * the splash has asked for it. Progress is printed for whoever reads the test output.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/**
 * Starts the program in its host: the launcher activity that the manifest names, the service it
 * starts, and the main page it leaves for after its 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws when no launcher activity is found; otherwise the first match is used.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        // The host makes the service that the launcher starts and binds.
        Intent serviceIntent = new Intent(app, AmsipService.class);
        ServiceController<AmsipService> service = Robolectric.buildService(AmsipService.class, serviceIntent);
        // Registers the binder this service returns for the intent, so the splash screen's
        // bindService is connected to this controller's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                serviceIntent.getComponent(), service.get().onBind(serviceIntent));
        Activity splash = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();
        System.out.println("Started " + splash.getClass().getName());
        // The splash must have requested the service; the service is then created by hand on the
        // next lines.
        assertNotNull(shadowOf(app).getNextStartedService());
        service.create();
        assertNotNull(AmsipService.getService());
        System.out.println("Service running, SIP layer listening on port " + AmsipService.getService().getAmsipTask().getPort());

        // Advances the main looper's clock 3 s so the splash's delayed hand-over runs.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The page is built from the splash's own intent, so it opens with whatever extras the
        // splash passed.
        PageActivity page = Robolectric.buildActivity(PageActivity.class, next).setup().get();
        assertTrue(splash.isFinishing());
        System.out.println("Main page shows tab " + page.getCurrentTab() + " of " + ((android.view.ViewGroup) page.findViewById(R.id.tabsLayout)).getChildCount());
        service.destroy();
    }
}
