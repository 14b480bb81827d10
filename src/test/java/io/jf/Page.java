package io.jf;

import android.content.Context;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The page's side: records each event the plug-in sends to the page, from any thread. */
public class Page extends UniSDKInstance {
    /**
     * names.get(i) and events.get(i) describe the same event. The lists are synchronized because
     * events arrive from any thread.
     */
    public final List<String> names = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    public Page(Context context) {
        super(context);
    }

    @Override
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        names.add(eventName);
        events.add(params);
    }

    @Override
    public void fireEvent(String type, Map<String, Object> params) {
        names.add(type);
        events.add(params);
    }

    /**
     * Each event in short: "code:msg" for aliPayerEvent, "act:data" for a component's onEvent,
     * "name:params" for the others.
     */
    public List<String> said() {
        List<String> said = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            Map<String, Object> e = events.get(i);
            if ("aliPayerEvent".equals(names.get(i))) {
                said.add(e.get("code") + ":" + e.get("msg"));
            } else if ("onEvent".equals(names.get(i))) {
                // Expects every onEvent to carry a detail map with act and data.
                Map<?, ?> detail = (Map<?, ?>) e.get("detail");
                said.add(detail.get("act") + ":" + detail.get("data"));
            } else {
                said.add(names.get(i) + ":" + e);
            }
        }
        return said;
    }

    public void clear() {
        names.clear();
        events.clear();
    }

    public Map<String, Object> last() {
        // Throws when no event has been recorded.
        return events.get(events.size() - 1);
    }

    /** A private field of the plug-in: of target, or static when target is a class. */
    public static Object field(Object target, String name) throws Exception {
        // For a Class target the field is static, so get() receives null.
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField looks only at the class itself, not at its superclasses.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }
}
