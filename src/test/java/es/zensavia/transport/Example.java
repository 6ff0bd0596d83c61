package es.zensavia.transport;

import es.zensavia.transport.a.a;

// Example of the library: args[0] is a key of the application properties, args[1] a flag of the private file.
public class Example {

    public static void main(final String[] args) {
        final a config = a.a();
        System.out.println(config.getString(args[0]));
        System.out.println(config.a(args[1], false));
    }
}
