package telvabex.plugins.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Console log of one service type. Lines start with the upper-cased name, e.g.
 * "TAPE_LOG_INFO" for the name "Tape"; debug lines are written only when debug is on.
 */
public class ServiceLog {
    private static final Map<String, ServiceLog> logs = new ConcurrentHashMap<>();

    private String name;
    private boolean debugOn;

    public ServiceLog(String name, boolean debugOn) {
        this.name = name;
        this.debugOn = debugOn;
    }

    public static void register(String serviceType, ServiceLog serviceLog) {
        logs.put(serviceType, serviceLog);
    }

    // A type with no registered log gets a new one with debug off.
    public static ServiceLog get(String serviceType) {
        return logs.computeIfAbsent(serviceType, type -> new ServiceLog(type, false));
    }

    public void info(String message) {
        System.out.println(name.toUpperCase() + "_LOG_INFO " + message);
    }

    public void error(String message) {
        System.out.println(name.toUpperCase() + "_LOG_ERROR " + message);
    }

    public void debug(String className, String methodName, String message) {
        if (debugOn) {
            System.out.println(name.toUpperCase() + "_LOG_DEBUG " + className + "." + methodName + ": " + message);
        }
    }
}
