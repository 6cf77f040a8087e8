// Stand-in for the FlexibleLayout SDK's event executor (the SDK is not served by any registry):
// only its Event class is named, as a class imported into bohr scripts.
package com.huawei.flexiblelayout.data.functions;

public final class EventExecutor {
    private EventExecutor() {
    }

    public static class Event {
    }
}
