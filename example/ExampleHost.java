import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The example host: does the uni-app runtime's part for the plug-ins of package.json and plays a
 * script, a JSON array of steps run one after another:
 * <pre>
 * "some text"                                       printed as a comment
 * {"call":"NAME or ID","method":"M","args":{...}}   call the @UniJSMethod M of a module (by its
 *                                                   name) or of a component (by its id)
 * {"create":"NAME","id":"ID","props":{...},"events":["onPlayEnd",...]}
 *                                                   put a component on the page, add its events,
 *                                                   set its props
 * {"wait":MS}                                       main looper clock and real time move on MS
 * </pre>
 * Arguments go by parameter type: a JSONObject gets "args" ({} if absent), a UniJSCallback one that
 * prints. Output: each step as "&gt; N step", then one JSON line per callback answer
 * ({"from":"NAME.M","step":N,"invoke":...} or "invokeAndKeepAlive") and per component event
 * ({"from":"ID.EVENT","event":...}).
 * Run: mvn -Pexample test -Dscript=example/sample.json
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final long SLICE = 100;

    private final Map<String, String> classes = new HashMap<>();
    private final Map<String, Object> targets = new HashMap<>();
    private final Map<Object, String> componentIds = new IdentityHashMap<>();
    private Activity activity;
    private UniSDKInstance instance;
    private FrameLayout page;

    @Test
    public void play() throws Exception {
        String script = System.getProperty("script", "");
        if (script.isEmpty() || script.startsWith("${")) {
            script = "example/sample.json";
        }
        JSONObject pkg = JSON.parseObject(read("package.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.addContentView(page, new ViewGroup.LayoutParams(-1, -1));
        instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(UniComponent<?> component, String type, Map<String, Object> params) {
                print(componentIds.get(component) + "." + type, 0, "event", params);
            }
        };
        // modules are made up front under their registered names, components on "create"
        for (Object o : pkg.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) o;
            classes.put(plugin.getString("name"), plugin.getString("class"));
            if ("module".equals(plugin.getString("type"))) {
                UniModule module = (UniModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
                module.mUniSDKInstance = instance;
                module.mWXSDKInstance = instance;
                targets.put(plugin.getString("name"), module);
            }
        }
        JSONArray steps = (JSONArray) JSON.parse(read(script), Feature.OrderedField);
        for (int i = 0; i < steps.size(); i++) {
            Object step = steps.get(i);
            if (step instanceof String) {
                System.out.println("# " + step);
                continue;
            }
            System.out.println("> " + (i + 1) + " " + JSON.toJSONString(step));
            run((JSONObject) step, i + 1);
        }
    }

    private void run(JSONObject step, int n) throws Exception {
        if (step.containsKey("wait")) {
            // the main looper's clock moves on in slices, each slice also slept in real time so that
            // background threads (downloads, servers) get as long
            for (long left = step.getLongValue("wait"); left > 0; left -= SLICE) {
                long d = Math.min(SLICE, left);
                Thread.sleep(d);
                idle(d);
            }
        } else if (step.containsKey("create")) {
            create(step.getString("create"), step.getString("id"), step.getJSONObject("props"), step.getJSONArray("events"), n);
        } else if (step.containsKey("call")) {
            call(step.getString("call"), step.getString("method"), step.getJSONObject("args"), n);
        } else {
            throw new IllegalArgumentException("step " + n + ": needs call, create or wait");
        }
        idle(0);
    }

    private void create(String name, String id, JSONObject props, JSONArray events, int n) throws Exception {
        if (classes.get(name) == null || targets.containsKey(id)) {
            throw new IllegalArgumentException("create " + name + ": no such component, or id " + id + " taken");
        }
        UniComponent<?> component = (UniComponent<?>) Class.forName(classes.get(name))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, new AbsVContainer(), new AbsComponentData());
        componentIds.put(component, id);
        targets.put(id, component);
        Method init = UniComponent.class.getDeclaredMethod("initComponentHostView", Context.class);
        init.setAccessible(true);
        // on the page: full width, 200 dp high
        View view = (View) invoke(init, component, new Object[]{activity}, id + ".initComponentHostView", n);
        if (view != null) {
            page.addView(view, new FrameLayout.LayoutParams(-1, (int) (200 * activity.getResources().getDisplayMetrics().density)));
        }
        // events before props, as setting a prop may start playing at once
        if (events != null) {
            for (Object event : events) {
                component.addEvent((String) event);
            }
        }
        if (props != null) {
            for (Map.Entry<String, Object> prop : props.entrySet()) {
                Method setter = find(component, prop.getKey(), true);
                Object value = TypeUtils.cast(prop.getValue(), setter.getParameterTypes()[0], ParserConfig.getGlobalInstance());
                invoke(setter, component, new Object[]{value}, id + "." + prop.getKey(), n);
            }
        }
    }

    private void call(String target, String name, JSONObject args, int n) throws Exception {
        Object plugin = targets.get(target);
        if (plugin == null) {
            throw new IllegalArgumentException("call " + target + ": no module of that name, no component of that id");
        }
        Method method = find(plugin, name, false);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        String from = target + "." + name;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSONObject.class) {
                values[i] = args != null ? args : new JSONObject();
            } else if (types[i] == UniJSCallback.class) {
                values[i] = new UniJSCallback() {
                    @Override
                    public void invoke(Object data) {
                        print(from, n, "invoke", data);
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        print(from, n, "invokeAndKeepAlive", data);
                    }
                };
            } else {
                throw new IllegalArgumentException(from + ": can't pass a " + types[i].getName());
            }
        }
        invoke(method, plugin, values, from, n);
    }

    private static Method find(Object plugin, String name, boolean prop) {
        for (Method m : plugin.getClass().getMethods()) {
            UniComponentProp p = m.getAnnotation(UniComponentProp.class);
            if (prop ? p != null && p.name().equals(name) && m.getParameterCount() == 1
                    : m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                return m;
            }
        }
        throw new IllegalArgumentException(plugin.getClass().getName() + " has no "
                + (prop ? "@UniComponentProp " : "@UniJSMethod ") + name);
    }

    // an exception thrown by the plug-in is printed as one line and the script goes on, as in the runtime
    private static Object invoke(Method method, Object plugin, Object[] values, String from, int n) throws Exception {
        try {
            return method.invoke(plugin, values);
        } catch (InvocationTargetException e) {
            print(from, n, "threw", describe(e.getCause()));
            return null;
        }
    }

    // a posted task of the plug-in that throws is printed the same way
    private static void idle(long ms) {
        try {
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            print("main looper", 0, "threw", describe(e));
        }
    }

    // the exception, its root cause if another, and where it was thrown
    private static String describe(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        StackTraceElement[] at = t.getStackTrace();
        return t + (root != t ? " <- " + root : "") + (at.length > 0 ? " at " + at[0] : "");
    }

    private static void print(String from, int step, String kind, Object data) {
        JSONObject line = new JSONObject(true);
        line.put("from", from);
        if (step > 0) {
            line.put("step", step);
        }
        line.put(kind, data);
        System.out.println(line.toJSONString());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
