/*
 * Parses the command line into serial settings and runs SosProxy on the named port. Missing
 * settings keep the defaults 115200 baud, 8 data bits, 1 stop bit and no parity. A bad number or
 * an unknown parity name prints the usage and exits with 2. A shutdown hook disconnects the proxy,
 * and an IOException from connect is logged before the program exits with 1.
 */
package com.oracle.sos;

import com.oracle.sos.proxy.SosProxy;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the proxy on a serial port: PORT [BAUD [DATA_BITS [STOP_BITS [PARITY]]]].
 */
public class Main {

    public static final Logger LOGGER = LoggerFactory.getLogger("com.oracle.sos");

    /**
     * Parity names in the order of their values for CommPort.
     */
    private static final List<String> PARITIES = List.of("none", "odd", "even", "mark", "space");

    public static void main(String[] args) {
        // baud rate, data bits, stop bits
        int[] settings = {115200, 8, 1};
        int parity;
        try {
            // Maps args[1..3] onto settings[0..2]. For example, "COM3 9600 7" sets 9600 baud and 7
            // data bits, and the stop bits stay at 1.
            for (int i = 1; i < Math.min(args.length, 4); i++) {
                settings[i - 1] = Integer.parseInt(args[i]);
            }
            // indexOf gives -1 for a name not in PARITIES, which leads to the usage message below.
            parity = args.length > 4 ? PARITIES.indexOf(args[4]) : 0;
        } catch (NumberFormatException e) {
            // A number that does not parse reuses the parity -1 so that it reaches the same usage
            // exit.
            parity = -1;
        }
        if (args.length == 0 || parity < 0) {
            System.err.println("usage: java -jar sos-proxy.jar PORT [BAUD [DATA_BITS [STOP_BITS [PARITY]]]]");
            System.err.println("defaults: 115200 8 1 none; PARITY is one of " + PARITIES);
            System.exit(2);
        }
        // The hook also runs after System.exit(1) below, so disconnect is called however the JVM
        // ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> SosProxy.getInstance().disconnect()));
        try {
            SosProxy.getInstance().connect(args[0], settings[0], settings[1], settings[2], parity);
        } catch (IOException e) {
            LOGGER.error("proxy stopped: " + e.getMessage());
            System.exit(1);
        }
    }
}
