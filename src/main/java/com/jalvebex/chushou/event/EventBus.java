/*
 * Dispatches integer-coded events to observer objects by reflection, holding each observer only by
 * weak reference so registration does not keep it alive. register and unregister drop cleared
 * references as they scan. A post looks on the observer's own class for a public
 * EventMethod-annotated method with the matching eventId and as many parameters as arguments, and
 * invokes it. Events go to a named observer, to the first observer that accepts, or to all.
 */
package com.jalvebex.chushou.event;

import com.jalvebex.chushou.event.annotations.EventMethod;
import com.jalvebex.chushou.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 事件总线
 */
public class EventBus {
    private final String TAG = "EventBus";
    private List<WeakReference<Object>> observers = null;
    private static EventBus INSTANCE = null;

    /** 系统预留EVENT ID */
    public final static int EVENT_ID_RELEASE = -32768; // 对象销毁时 投递的事件

    public EventBus() {
        observers = new ArrayList<WeakReference<Object>>();
    }

    public static EventBus getDefaultBus() {
        if (INSTANCE == null) {
            INSTANCE = new EventBus();
        }
        return INSTANCE;
    }

    /**
     * 注册观察者 默认以弱引用的形式持有对象
     */
    public void register(Object observer) {
        if (observer != null) {
            boolean find = false;
            if (!observers.isEmpty()) {
                Iterator<WeakReference<Object>> it = observers.iterator();
                // Duplicates are judged by identity, not equals, and the scan continues past a
                // match so that every cleared reference is dropped.
                while (it.hasNext()) {
                    WeakReference<Object> ref = it.next();
                    //left empty object,remove it
                    if (ref.get() == null) {
                        it.remove();
                    } else if (ref.get() == observer) {
                        find = true;
                    }
                }
            }

            if (!find) {
                observers.add(new WeakReference<Object>(observer));
            }
        }
    }

    /**
     * 取消注册
     */
    public void unregister(Object observer) {
        if (observer != null) {
            // 发送释放 事件
            postSingleEvent(observer, EVENT_ID_RELEASE);
            if (!observers.isEmpty()) {
                Iterator<WeakReference<Object>> it = observers.iterator();
                while (it.hasNext()) {
                    WeakReference<Object> ref = it.next();
                    Object ob = ref.get();
                    if (ob == null || ob == observer) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * 向任意一个观察者发送事件
     *
     * @return 发送成功则返回true
     */
    public boolean postSingleEvent(final int eventId, Object... par) {
        if (!observers.isEmpty()) {
            Iterator<WeakReference<Object>> iterator = observers.iterator();

            while (iterator.hasNext()) {
                WeakReference<Object> ref = iterator.next();
                Object ob = ref.get();
                if (ob == null)
                    continue;

                // Stops at the first observer, in registration order, whose handler was invoked
                // without throwing.
                if (post(ob, eventId, par)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 向指定的对象发送事件
     *
     * @return 发送成功则返回true
     */
    public boolean postSingleEvent(Object observer, int eventId, Object... par) {
        // The target does not have to be registered; any non-empty list lets the post go through.
        if (observer != null && !observers.isEmpty()) {
            return post(observer, eventId, par);
        }
        return false;
    }

    /**
     * 给所有观察者发布消息
     */
    public void postEvent(int eventId, Object... par) {
        if (!observers.isEmpty()) {
            // A copy is iterated so that handlers can register or unregister during the broadcast.
            Iterator<WeakReference<Object>> iterator = new ArrayList<WeakReference<Object>>(observers).iterator();

            while (iterator.hasNext()) {
                WeakReference<Object> ref = iterator.next();
                Object ob = ref.get();
                if (ob == null)
                    continue;
                post(ob, eventId, par);
            }
        }
    }

    private boolean post(Object observer, int eventId, Object... par) {
        boolean send = false;
        if (observer == null)
            return false;

        // 获取对象的共有方法
        Class<? extends Object> clazz = observer.getClass();

        // Observers whose class is not public receive no events.
        if (!Modifier.isPublic(clazz.getModifiers())) {
            return send;
        }

        // Only methods declared on the runtime class are searched, so handlers inherited from a
        // superclass are not found.
        Method[] methods = clazz.getDeclaredMethods();
        if (methods == null || methods.length == 0) {
            return send;
        }

        if (par == null) {
            par = new Object[]{};
        }

        for (Method method : methods) {
            if (!Modifier.isPublic(method.getModifiers())) {
                continue;
            }
            EventMethod ann = method.getAnnotation(EventMethod.class);
            if (ann == null)
                continue;

            if (ann.eventId() == eventId) {
                // 检测参数是否一致
                Class<?>[] paras = method.getParameterTypes();

                // Only the parameter count is compared. For example, postEvent(5, "a") reaches a
                // handler with eventId 5 and one parameter. A wrong argument type makes invoke
                // throw, which is logged before the next method is tried.
                if (!(par == null && paras.length == 1)) {
                    if (par == null || paras.length != par.length) {
                        continue;
                    }
                }

                try {
                    send = true;
                    method.invoke(observer, par);
                    // At most one handler completes per post. When several match, the unspecified
                    // order of getDeclaredMethods decides which one runs.
                    break;
                } catch (Exception e) {
                    Logger.logError(TAG, "invoke method failure", e);
                    send = false;
                }
            }
        }


        return send;
    }
}
