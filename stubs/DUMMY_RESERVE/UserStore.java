// Stand-in for the reserved outside type DUMMY_RESERVE.UserStore: App only declares a field of it.
package DUMMY_RESERVE;

public class UserStore {
}
