package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Pattern;

/**
 * Two roles in one class. Made with components, it is what a component factory asks for the
 * parts it needs, by class. Made with preferences, it is a queue of strings kept in those
 * preferences under key, each followed by separator; BackgroundWorker kind 8 writes it back on
 * executor after each change.
 */
public final class ComponentContainer {
    public final List<Object> components;
    public final Object prefs;
    public final Object key;
    public final Object separator;
    public final Object queue = new ArrayDeque<String>();
    public final Object executor;

    public ComponentContainer(Object... components) {
        this.components = Arrays.asList(components);
        this.prefs = null;
        this.key = null;
        this.separator = null;
        this.executor = null;
    }

    /** The queue starts with the entries already stored under key. */
    public ComponentContainer(SharedPreferences prefs, String key, String separator, ScheduledThreadPoolExecutor executor) {
        this.components = Arrays.asList();
        this.prefs = prefs;
        this.key = key;
        this.separator = separator;
        this.executor = executor;
        for (String entry : prefs.getString(key, "").split(Pattern.quote(separator))) {
            if (!entry.isEmpty()) {
                ((ArrayDeque<String>) queue).add(entry);
            }
        }
    }

    /** The first component of the type, or null. */
    public final Object get(Class type) {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        return null;
    }

    /** Every component of the key's type. */
    public final Set componentsOf(ServiceKey key) {
        Set found = new LinkedHashSet();
        for (Object component : components) {
            if (key.type.isInstance(component)) {
                found.add(component);
            }
        }
        return found;
    }
}
