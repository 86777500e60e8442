package com.fendebex.pulse;

import com.evernote.android.job.JobManager;
import com.fendebex.pulse.utilities.bluetooth.gatt.GattManager;
import com.parse.Parse;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base of the tests that run the app's own Application (App). App.onCreate installs EventBus's
 * default instance, initialises Parse and creates android-job's JobManager on its context, and
 * SBService makes GattManager's shared instance; these live in statics that outlive the
 * application Robolectric creates for each test, so they are cleared after every test, as a new
 * process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  @After
  public void resetProcessState() throws Exception {
    Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
    defaultInstance.setAccessible(true);
    defaultInstance.set(null, null);
    Method destroy = Parse.class.getDeclaredMethod("destroy");
    destroy.setAccessible(true);
    destroy.invoke(null);
    GattManager.Companion.destroyInstance();
    Field jobManager = JobManager.class.getDeclaredField("instance");
    jobManager.setAccessible(true);
    jobManager.set(null, null);
  }
}
