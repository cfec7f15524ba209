package com.obvatro.component;

/** Builds engine screen-script steps for the component tests. */
final class Scr {
    private final StringBuilder sb = new StringBuilder("[{\"call\":\"setCrntViewId\",\"args\":[1]}");
    private int id = 100;

    /** Creates a component, gives it an id and attributes (JSON text of "attributes") and adds it to the page when top. */
    Scr comp(String cls, String as, String attrs, boolean top) {
        id++;
        sb.append(",{\"new\":\"").append(cls).append("\",\"as\":\"").append(as).append("\"}")
          .append(",{\"call\":\"setCompIdAttributes\",\"args\":[\"@").append(as).append("\",").append(id).append("]}")
          .append(",{\"call\":\"setCompAttributes\",\"args\":[\"@").append(as).append("\",{\"attributes\":").append(attrs).append("},1,").append(id).append("]}");
        if (top) sb.append(",{\"call\":\"addComponent\",\"args\":[\"@").append(as).append("\"]}");
        return this;
    }

    /** callNativeMethod(@as, name, {"params":params}) */
    Scr call(String as, String name, String params) {
        sb.append(",{\"call\":\"callNativeMethod\",\"args\":[\"@").append(as).append("\",\"").append(name)
          .append("\",{\"params\":").append(params).append("}]}");
        return this;
    }

    /** Calls the component's own method with created components as arguments, as the engine joins them. */
    Scr on(String as, String name, String... args) {
        sb.append(",{\"on\":\"@").append(as).append("\",\"call\":\"").append(name).append("\",\"args\":[");
        for (int i = 0; i < args.length; i++) sb.append(i > 0 ? "," : "").append("\"@").append(args[i]).append("\"");
        sb.append("]}");
        return this;
    }

    /** The engine's setRemoveLauncherView once its first screen is built: the screen shows and takes touches. */
    Scr show() {
        sb.append(",{\"call\":\"callNativeMethodWithClassName\",\"args\":[1,\"DGlobalManager\",\"setRemoveLauncherView\",{\"params\":[]}]}");
        return this;
    }

    String build() {
        return sb + "]";
    }
}
