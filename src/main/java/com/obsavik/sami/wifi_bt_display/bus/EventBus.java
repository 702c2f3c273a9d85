/*
 * A process-wide publish relay: each posted object goes to every current subscriber of its exact
 * class, and nothing is replayed to subscribers that arrive later.
 */
package com.obsavik.sami.wifi_bt_display.bus;

import com.jakewharton.rxrelay.PublishRelay;
import com.jakewharton.rxrelay.Relay;

import rx.Observable;
import rx.functions.Func1;

public class EventBus {

    private static final EventBus instance = new EventBus();

    private final Relay<Object, Object> relay;

    private EventBus() {
        // Serializing lets post be called from several threads without overlapping deliveries.
        this.relay = PublishRelay.create().toSerialized();
    }

    public static EventBus getInstance() {
        return instance;
    }

    public <T> Observable<T> ofType(final Class<T> eventClass) {
        return relay.filter(new Func1<Object, Boolean>() {
            @Override
            public Boolean call(Object o) {
                // Matches the exact runtime class, so subclass instances never reach a supertype's
                // stream.
                return o.getClass().equals(eventClass);
            }
        }).map(new Func1<Object, T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T call(Object o) {
                return (T) o;
            }
        });
    }

    public void post(Object event) {
        relay.call(event);
    }
}
