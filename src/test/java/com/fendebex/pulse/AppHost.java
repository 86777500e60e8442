package com.fendebex.pulse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: starts the activities the app starts, binds
 * the services it binds (Robolectric's real bound services), delivers the start commands of the
 * services it starts, keeps a started service alive until it stops itself, fires alarms when the
 * clock reaches them, and lets time pass on the main looper and on the app's own threads.
 */
public final class AppHost {

  public final Application app = RuntimeEnvironment.getApplication();
  private final Map<ComponentName, Service> startedOnly = new HashMap<>();
  /** The bindings that keep started services alive, as Android does after their clients unbind. */
  private final Map<ComponentName, ServiceConnection> started = new HashMap<>();
  private ActivityController<? extends Activity> controller;
  private int startId;

  public AppHost() {
    System.setProperty("robolectric.bindRealServices", "true");
    ShadowAlarmManager.setAutoSchedule(true);
  }

  /** Starts the manifest's launcher activity, as the home screen does. */
  public Activity launch() {
    return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  /** Creates the activity the intent names and brings it to the resumed state. */
  @SuppressWarnings("unchecked")
  public Activity start(Intent intent) {
    try {
      Class<? extends Activity> type =
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      controller = Robolectric.buildActivity(type, intent).setup();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    deliverServiceStarts();
    return controller.get();
  }

  public Activity current() {
    return controller.get();
  }

  public ActivityController<? extends Activity> controller() {
    return controller;
  }

  /**
   * Lets the given time pass: the app's threads run in real time, the main looper's clock moves on,
   * and services started meanwhile get their start commands.
   */
  public void pass(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis)));
      deliverServiceStarts();
      sleep(10);
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
    deliverServiceStarts();
  }

  /**
   * Lets the given time pass on the clock alone, as for a phone left in a pocket: each alarm due
   * meanwhile goes off at its time, and what it starts gets a second to run before the clock moves on.
   */
  public void passClockTime(Duration time) {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    long end = SystemClock.elapsedRealtime() + time.toMillis();
    ShadowAlarmManager.ScheduledAlarm next;
    while ((next = alarms.peekNextScheduledAlarm()) != null && next.triggerAtTime <= end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next.triggerAtTime - SystemClock.elapsedRealtime()));
      pass(1000);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.elapsedRealtime())));
  }

  /** The activity the current one started and that is not yet shown, or null. */
  public Intent nextStartedActivity() {
    return shadowOf(controller.get()).getNextStartedActivity();
  }

  /** The running instance of a service the app bound or started. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    ComponentName name = new ComponentName(app, type);
    Service bound = boundService(name);
    return (T) (bound != null ? bound : startedOnly.get(name));
  }

  private void deliverServiceStarts() {
    started.entrySet().removeIf(entry -> {
      boolean stopped = shadowOf(boundService(entry.getKey())).isStoppedBySelf();
      if (stopped) {
        app.unbindService(entry.getValue());
      }
      return stopped;
    });
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      ComponentName name = intent.getComponent();
      if (name == null || !name.getPackageName().equals(app.getPackageName())) {
        continue;
      }
      Service service = boundService(name);
      if (service != null && !started.containsKey(name)) {
        started.put(name, new ServiceConnection() {
          @Override public void onServiceConnected(ComponentName component, IBinder binder) {}

          @Override public void onServiceDisconnected(ComponentName component) {}
        });
        app.bindService(new Intent().setComponent(name), started.get(name), 0);
      }
      if (service == null) {
        service = startedOnly.get(name);
      }
      if (service == null) {
        try {
          service = Robolectric.buildService(
              Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        startedOnly.put(name, service);
      }
      service.onStartCommand(intent, 0, ++startId);
    }
  }

  /** The service Robolectric created for a binding, read from its record of real bound services. */
  private static Service boundService(ComponentName name) {
    try {
      Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
      Object realBoundServices = field(instrumentation, "realBoundServices");
      Map<?, ?> records = (Map<?, ?>) field(realBoundServices, "records");
      Object record = records.get(name);
      return record == null ? null : (Service) field(record, "service");
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object field(Object owner, String name) throws ReflectiveOperationException {
    for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
