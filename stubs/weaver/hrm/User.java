// Stand-in for the host platform's logged-in user; not deployed with the add-on.
package weaver.hrm;

public class User {
}
