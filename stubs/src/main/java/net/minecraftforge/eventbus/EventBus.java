// Stand-in for the host class net.minecraftforge.eventbus.EventBus: the concrete bus behind IEventBus.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private static final ClassValue<Boolean> CANCELABLE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.isAnnotationPresent(Cancelable.class)) return true;
            }
            return false;
        }
    };

    /** One registered handler: the event type it takes, its order and the object that registered it. */
    private record Listener(Class<?> eventType, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> handler, Object owner, long order, String name) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new HashMap<>();
    private long nextOrder;

    public EventBus(String name) {
        this.name = name;
    }

    /** True when the event class or one of its superclasses carries @Cancelable. */
    public static boolean isCancelable(Class<?> eventClass) {
        return CANCELABLE.get(eventClass);
    }

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || method.isBridge()) continue;
                if (Modifier.isStatic(method.getModifiers()) != statics) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + (statics
                            ? " must be static to register its class" : " must not be static to register an instance; register the class"));
                }
                if (!statics && found.stream().anyMatch(m -> overrides(m, method))) continue;
                found.add(method);
            }
            if (statics) break;
        }
        found.sort(Comparator.comparing(Method::getName));
        for (Method method : found) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event argument");
            }
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            Consumer<Event> handler = event -> invoke(method, receiver, event);
            add(params[0], annotation.priority(), annotation.receiveCanceled(), handler, target,
                    method.getDeclaringClass().getName() + "." + method.getName());
        }
    }

    private static boolean overrides(Method sub, Method sup) {
        return sub.getName().equals(sup.getName()) && java.util.Arrays.equals(sub.getParameterTypes(), sup.getParameterTypes());
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void unregister(Object target) {
        if (listeners.removeIf(listener -> listener.owner == target)) byEventClass.clear();
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge's EventBus works out the event type of a lambda or method reference here. This
        // stub only finds it on a class that implements Consumer<T> or declares accept with an
        // Event parameter, and throws for a lambda.
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        addListener(priority, receiveCanceled, (Class<T>) eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(eventType, priority, receiveCanceled, event -> consumer.accept((T) event), consumer, consumer.toString());
    }

    private synchronized void add(Class<?> eventType, EventPriority priority, boolean receiveCanceled,
                                  Consumer<Event> handler, Object owner, String name) {
        listeners.add(new Listener(eventType, priority, receiveCanceled, handler, owner, nextOrder++, name));
        byEventClass.clear();
    }

    /** Reads T from a class implementing Consumer<T>; a lambda's class keeps no such type. */
    private static Class<? extends Event> eventTypeOf(Consumer<?> consumer) {
        for (Class<?> c = consumer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Consumer.class
                        && parameterized.getActualTypeArguments()[0] instanceof Class<?> argument
                        && Event.class.isAssignableFrom(argument)) {
                    return argument.asSubclass(Event.class);
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals("accept") && !method.isBridge() && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    return method.getParameterTypes()[0].asSubclass(Event.class);
                }
            }
        }
        throw new IllegalArgumentException("Cannot read the event type of " + consumer
                + " (a lambda or method reference); use addListener(priority, receiveCanceled, eventClass, consumer)");
    }

    private synchronized List<Listener> listenersFor(Class<?> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, c -> {
            List<Listener> matching = new ArrayList<>();
            for (Listener listener : listeners) {
                if (listener.eventType.isAssignableFrom(c)) matching.add(listener);
            }
            matching.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
            return List.copyOf(matching);
        });
    }

    @Override
    public boolean post(Event event) {
        boolean cancelable = isCancelable(event.getClass());
        for (Listener listener : listenersFor(event.getClass())) {
            if (cancelable && event.isCanceled() && !listener.receiveCanceled) continue;
            // Forge's EventBus catches an exception thrown by a listener, passes it to the bus's
            // exception handler and then rethrows it. This stub lets it propagate straight out of
            // post, so later listeners do not run.
            listener.handler.accept(event);
        }
        return cancelable && event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
