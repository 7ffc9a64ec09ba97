// Stand-in for the uni-app host (the runtime that loads this plug-in): does the host's part, on
// Robolectric as the Android host, and no more.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Creates each module that the app's dcloud_uniplugins.json lists, calls their JS methods, and
 * plays Android's part: starts the services they ask for, shows toasts and speech as lines.
 */
public class Host {
    public final Activity activity;
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    /** Every line the host printed: answers, toasts, speech. */
    public final List<String> lines = new ArrayList<>();
    public final Printer printer = new Printer();
    private final Consumer<String> out;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private int toastsSeen;
    private TextToSpeech tts;
    private int spokenSeen;

    public Host(Activity activity, Consumer<String> out) throws Exception {
        this.activity = activity;
        this.out = out;
        JSONObject config;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            config = JSON.parseObject(buf.toString(StandardCharsets.UTF_8));
        }
        for (Object group : config.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                        .getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = new UniModule.Instance(activity);
                modules.put(plugin.getString("name"), module);
            }
        }
    }

    private void print(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        out.accept(line);
    }

    /** Lines printed so far that start with the prefix. */
    public List<String> linesStarting(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines) if (line.startsWith(prefix)) found.add(line);
        }
        return found;
    }

    /**
     * Calls a module's @UniJSMethod by name. Each JSON argument becomes the parameter's type; a
     * callback that prints its answers is passed last where the method takes one.
     */
    public void call(String moduleName, String methodName, String jsonArgs) throws Exception {
        UniModule module = modules.get(moduleName);
        if (module == null) throw new IllegalArgumentException("no module " + moduleName);
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) method = m;
        }
        if (method == null) throw new IllegalArgumentException("no method " + moduleName + "." + methodName);
        JSONArray args = jsonArgs == null || jsonArgs.isBlank() ? new JSONArray() : JSON.parseArray(jsonArgs);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        String name = moduleName + "." + methodName;
        for (int i = 0; i < types.length; i++) {
            Object arg = i < args.size() ? args.get(i) : null;
            if (types[i] == UniJSCallback.class) {
                values[i] = new UniJSCallback() {
                    @Override
                    public void invoke(Object data) {
                        // Every invoke is printed here, a repeated one too, whereas uni-app
                        // releases a callback after its first invoke so that only
                        // invokeAndKeepAlive can answer again.
                        print(name + " invoke " + JSON.toJSONString(data));
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        print(name + " invokeAndKeepAlive " + JSON.toJSONString(data));
                    }
                };
            } else if (types[i] == int.class) {
                values[i] = arg == null ? 0 : ((Number) arg).intValue();
            } else if (types[i] == String.class) {
                values[i] = arg == null || arg instanceof String ? arg : JSON.toJSONString(arg);
            } else {
                values[i] = arg;
            }
        }
        try {
            method.invoke(module, values);
        } catch (InvocationTargetException e) {
            // An Error from the method stays wrapped rather than failing the cast.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        idle();
    }

    /** Runs what is due on the main looper and plays Android's part for it. */
    public void idle() {
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
        }
        // When several toasts were shown since the last idle, only the latest one's text is
        // printed, while Android shows each of them.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != tts) {
            tts = last;
            spokenSeen = 0;
        }
        if (tts != null) {
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            for (; spokenSeen < spoken.size(); spokenSeen++) print("speak " + spoken.get(spokenSeen));
        }
        printer.poll(activity);
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(className), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The service of that class that the host started, or null. */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** The phone user answers the last permission request; the host tells every module. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission request");
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle();
    }

    /** The activity closes: every module is told. */
    public void closeActivity() {
        for (UniModule module : modules.values()) module.onActivityDestroy();
        idle();
    }

    /** The app's process ends: every service the host started is destroyed. */
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        idle();
    }
}
