/*
 * Shared event bus: callers register an AdDataCallback under an integer event key, and dispatch
 * calls onAdEvent(key, data) on each live callback for that key, in registration order. Callbacks
 * are held through WeakReferences, so registering does not keep a listener alive.
 */
package unnamed;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EventCenter {

    private static int idCounter = 1;
    private static int nextId(){
        return ++idCounter;
    }

    /**
     * idCounter must be declared above these fields because static initializers run in textual
     * order; nextId pre-increments, so eventResume is 2, eventPause 3, up to eventLaunch at 10.
     */
    public static int eventResume = nextId();
    public static int eventPause = nextId();
    public static int eventInstalled = nextId();
    public static int eventClose = nextId();
    public static int eventReplay = nextId();
    public static int eventDownload = nextId();
    public static int eventOpenLink = nextId();
    public static int eventClick = nextId();
    public static int eventLaunch = nextId();
    
    /**
     * Maps each event key to a List of WeakReference to AdDataCallback.
     */
    public SparseArray listeners;

    private static EventCenter instance = null;
    public static EventCenter getInstance() {
        if(instance == null){
            instance = new EventCenter();
        }
        return instance;
    }

    private EventCenter() {
        listeners = new SparseArray();
    }

    /*
     插入数据
     */
    public final void register(final AdDataCallback listener, final int key) {
        // The first registration for a key creates its list; later ones are added only if that
        // same object, compared by identity, is not already present.
        final List list = (List)listeners.get(key);
        if (list == null) {
            List list2 = new ArrayList();
            list2.add(new WeakReference(listener));
            listeners.put(key, list2);
        } else {
            boolean flag = false;
            for (final Iterator iterator = list.iterator(); iterator.hasNext();) {
                final WeakReference listener2 = (WeakReference)iterator.next();
                if (listener2 != null && listener2.get() != null && listener2.get() == listener) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                list.add(new WeakReference(listener));
            }
        }
    }

    /*
     分发数据
     */
    public final void dispatch(final int key, final Object data) {
        // A key with no list does nothing; cleared references stay in the list and are skipped on
        // each dispatch.
        final List list = (List)listeners.get(key);
        if (list != null)
            for (final Iterator iterator = list.iterator(); iterator.hasNext();) {
                final WeakReference listener = (WeakReference)iterator.next();
                if (listener != null && listener.get() != null) {
                    ((AdDataCallback)listener.get()).onAdEvent(key, data);
                }
            }
    }

}
