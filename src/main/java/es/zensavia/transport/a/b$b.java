// Stand-in for the string decoder of es.zensavia.transport.a.a: the class's strings stay hidden
// in this source, so nothing is decoded and each string is handed back as given.
package es.zensavia.transport.a;

final class b$b {

    static String b(final String s) {
        return s;
    }
}
