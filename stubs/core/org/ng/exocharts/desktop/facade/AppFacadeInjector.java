// Stand-in for the encrypted application core (lib/core.dat), which is not in this repository:
// the facade class that BootLoader launches. It only reports that it was reached.
package org.ng.exocharts.desktop.facade;

public class AppFacadeInjector {
    public static void main(String[] args) {
        System.out.println("[Core stand-in] args=" + java.util.Arrays.toString(args) + " loader="
                + AppFacadeInjector.class.getClassLoader().getClass().getSimpleName());
    }
}
