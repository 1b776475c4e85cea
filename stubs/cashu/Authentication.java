/*
 * Stand-in for the account calls of the game's tournament server, which cannot be had. Accounts
 * are kept by Pecan in the record store "cashu", so a name stays taken across runs.
 */
package cashu;

public class Authentication {

    /**
     * A new name is created with its password and logged in on pecan; a known name logs in when the
     * password matches and is refused otherwise.
     */
    public static void registerUser(Pecan pecan, String name, String password) throws Exception {
        String key = "user " + name;
        String known = Pecan.get(key);
        if (known == null) {
            Pecan.put(key, password);
        } else if (!known.equals(password)) {
            throw new Exception("Wrong password");
        }
        pecan.user = name;
    }
}
