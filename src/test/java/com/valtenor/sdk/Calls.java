package com.valtenor.sdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records what an SDK callback interface is told, on any thread, for a test to wait for:
 * {@code BCTeamCallback cb = calls.of(BCTeamCallback.class); ...; Object[] args = calls.await("onDidLoadApps");}
 */
final class Calls {
    private final SdkTestHost host;
    private final List<Object[]> received = new ArrayList<>();

    Calls(SdkTestHost host) {
        this.host = host;
    }

    /** A callback of the given interface whose every call is recorded as {method name, args...}. */
    <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            Object[] call = new Object[1 + (args == null ? 0 : args.length)];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            synchronized (received) {
                received.add(call);
            }
            return null;
        }));
    }

    /**
     * Waits for the first call of the method not yet taken and returns its arguments; fails at once
     * with the error when onDidFailWithError comes first (unless that is what is awaited).
     */
    Object[] await(String method) {
        host.waitUntil(method, () -> first(method) != null || first("onDidFailWithError") != null);
        Object[] call = first(method);
        if (call == null) {
            throw new AssertionError("expected " + method + " but failed with " + first("onDidFailWithError")[1]);
        }
        synchronized (received) {
            received.remove(call);
        }
        return Arrays.copyOfRange(call, 1, call.length);
    }

    /** The error of the awaited failure. */
    BCError awaitError() {
        return (BCError) await("onDidFailWithError")[0];
    }

    private Object[] first(String method) {
        synchronized (received) {
            return received.stream().filter(c -> c[0].equals(method)).findFirst().orElse(null);
        }
    }
}
