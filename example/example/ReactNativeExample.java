/*
 * Plays React Native's part for the app's native modules on a JVM, under Robolectric: gives the
 * device its facts, hands the app's ReactPackage a real React context, then calls each
 * @ReactMethod as JavaScript would and prints each result and each device event. The calls come
 * from a text file, one a line: Module.method and a JSON array of arguments.
 * Run it with: mvn -Pexample test (properties in README.md).
 */
package example;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.torretro.badukpop.prod.TorreTroPackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so the Application, PackageManager, Settings and KeyguardManager used
 * below are simulated. The module tests import setDevice, startReactNative and call from here as
 * static helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {
  /** What a blocking method returned, or what its promise settled to. */
  public static final class Outcome {
    /**
     * For a blocking method this is its return value, which is null for void. For a promise method
     * it is the first argument given to resolve.
     */
    public Object value;
    /**
     * This is non-null only when the promise was rejected; run checks it to choose between a
     * "rejected" line and a "->" line.
     */
    public String rejectCode;
    public String rejectMessage;
  }

  /**
   * The device's facts. A null installer or Test Lab setting leaves it unset; Google Play services
   * at version 0 is not installed.
   */
  public static void setDevice(String installer, String testLabSetting, long playServicesVersion,
      boolean secureLockScreen) {
    Application app = RuntimeEnvironment.getApplication();
    app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    if (testLabSetting != null) {
      Settings.System.putString(app.getContentResolver(), "firebase.test.lab", testLabSetting);
    }
    // A version of 0 or less installs nothing. A later call with 0 leaves an earlier install in
    // place, so callers that loop over versions must start from 0.
    if (playServicesVersion > 0) {
      PackageInfo playServices = new PackageInfo();
      playServices.packageName = "com.google.android.gms";
      // Only the long version code is set, for example 24220000 by default in run.
      playServices.setLongVersionCode(playServicesVersion);
      shadowOf(app.getPackageManager()).installPackage(playServices);
    }
    // The restore-credential provider reads this through isDeviceSecure before it allows a
    // cloud-backed credential.
    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secureLockScreen);
  }

  /** Hands the app's ReactPackage a React context whose device events go to onEvent. */
  public static Map<String, NativeModule> startReactNative(BiConsumer<String, Object> onEvent) {
    // getJSModule is overridden so that any JavaScript module a native module asks for is a proxy.
    // Emitting to that proxy reaches onEvent instead of a JavaScript runtime.
    BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication()) {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
              // The first argument is taken as the event name and the second as the payload, which
              // is how RCTDeviceEventEmitter.emit(eventName, data) passes them.
              onEvent.accept((String) args[0], args[1]);
              return null;
            }));
      }
    };
    // A LinkedHashMap keeps the order in which the package lists the modules, and the System test
    // checks that order. A repeated name would replace the earlier module.
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    for (NativeModule module : new TorreTroPackage().createNativeModules(context)) {
      modules.put(module.getName(), module);
    }
    return modules;
  }

  /** Calls a @ReactMethod as JavaScript does, adding a Promise where it takes one and waiting for it. */
  public static Outcome call(NativeModule module, String methodName, Object... args) throws Exception {
    // getMethods yields public methods only, inherited ones included. The first one with this name
    // and @ReactMethod is used, and reflection gives no fixed order among overloads.
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      Outcome outcome = new Outcome();
      Class<?>[] types = method.getParameterTypes();
      // A method takes a promise only when its last parameter is exactly Promise. In that case the
      // caller's args leave that slot out.
      if (types.length == 0 || types[types.length - 1] != Promise.class) {
        outcome.value = method.invoke(module, args);
        return outcome;
      }
      // The module may settle the promise on another thread, such as the restore-credential
      // worker. The latch makes this call wait, and the countDown/await pair also makes the
      // Outcome fields written there visible here.
      CountDownLatch settled = new CountDownLatch(1);
      // copyOf pads with a null that the promise then replaces. For example, args ["TEST"] becomes
      // ["TEST", promise].
      Object[] withPromise = Arrays.copyOf(args, args.length + 1);
      withPromise[args.length] = new PromiseImpl(resolved -> {
        outcome.value = resolved[0];
        settled.countDown();
      }, rejected -> {
        // A rejection arrives as a map whose "code" and "message" entries are copied into the
        // Outcome.
        outcome.rejectCode = ((ReadableMap) rejected[0]).getString("code");
        outcome.rejectMessage = ((ReadableMap) rejected[0]).getString("message");
        settled.countDown();
      });
      method.invoke(module, withPromise);
      // After 10 seconds without resolve or reject, the call fails with an AssertionError rather
      // than hanging.
      if (!settled.await(10, TimeUnit.SECONDS)) {
        throw new AssertionError(module.getName() + "." + methodName + " never settled its promise");
      }
      return outcome;
    }
    throw new NoSuchMethodException(module.getName() + "." + methodName);
  }

  /** Prints a value as JSON, maps and arrays deeply. */
  static Object printable(Object value) {
    // Recurses through ReactNative maps and arrays into org.json objects, so that their toString
    // prints nested JSON. Any other value is returned unchanged.
    if (value instanceof ReadableMap) {
      Map<String, Object> json = new LinkedHashMap<>();
      ((ReadableMap) value).toHashMap().forEach((key, element) -> json.put(key, printable(element)));
      return new JSONObject(json);
    }
    if (value instanceof ReadableArray) {
      List<Object> json = new ArrayList<>();
      for (Object element : ((ReadableArray) value).toArrayList()) {
        json.add(printable(element));
      }
      return new JSONArray(json);
    }
    return value;
  }

  @Test
  public void run() throws Exception {
    // With no property set, the installer is a Samsung store package. Passing -Dinstaller= with an
    // empty value stands for no installer and becomes null.
    String installer = System.getProperty("installer", "com.sec.android.app.samsungapps");
    setDevice(installer.isEmpty() ? null : installer, System.getProperty("testLab"),
        Long.parseLong(System.getProperty("playServicesVersion", "24220000")),
        Boolean.parseBoolean(System.getProperty("secureLockScreen", "true")));
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("package " + app.getPackageName() + ", installer "
        + app.getPackageManager().getInstallerPackageName(app.getPackageName()));

    Map<String, NativeModule> modules = startReactNative(
        (event, payload) -> System.out.println("  event " + event + ": " + printable(payload)));
    for (NativeModule module : modules.values()) {
      // getConstants is declared on BaseJavaModule, hence the cast. Every module the package
      // creates is assumed to extend it.
      System.out.println(module.getName() + " constants: " + new JSONObject(((BaseJavaModule) module).getConstants()));
    }

    // Each non-blank line is "Module.method" optionally followed by a JSON array of arguments. An
    // example is TorreTroSamsungIAP.getProductsAsync [["remove_ads","stones_100"]].
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
      if (line.isBlank()) {
        continue;
      }
      // Splits at the first run of whitespace into at most two parts, so spaces inside the JSON
      // stay intact.
      String[] call = line.trim().split("\\s+", 2);
      JSONArray json = new JSONArray(call.length > 1 ? call[1] : "[]");
      Object[] args = new Object[json.length()];
      for (int i = 0; i < args.length; i++) {
        Object arg = json.get(i);
        // A top-level JSON array becomes a JavaOnlyArray, because ReadableArray parameters expect
        // one. Its elements stay org.json values, since toList copies only one level. Strings,
        // numbers and booleans pass through as JSONArray.get returns them.
        args[i] = arg instanceof JSONArray ? JavaOnlyArray.from(toList((JSONArray) arg)) : arg;
      }
      String[] name = call[0].split("\\.");
      System.out.println(line.trim());
      Outcome outcome = call(modules.get(name[0]), name[1], args);
      // Strings are printed quoted, so a string result like "123" can be told apart from a number.
      System.out.println(outcome.rejectCode != null ? "  rejected " + outcome.rejectCode + ": " + outcome.rejectMessage
          : "  -> " + (outcome.value instanceof String ? JSONObject.quote((String) outcome.value) : printable(outcome.value)));
    }
  }

  /**
   * Copies one level only: nested arrays or objects remain JSONArray or JSONObject.
   */
  private static List<Object> toList(JSONArray array) throws Exception {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(array.get(i));
    }
    return list;
  }
}
