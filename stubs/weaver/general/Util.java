// Stand-in for the host platform's class; not deployed with the add-on.
package weaver.general;

public class Util {

    public static String null2String(Object value) {
        return value == null ? "" : value.toString();
    }
}
