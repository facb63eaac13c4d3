// Stand-in for the host platform's class; not deployed with the add-on.
package weaver.general;

public class BaseBean {
}
