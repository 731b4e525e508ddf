/*
 * Holds one server connection's settings (address, credentials, subscribe flag, API area), which
 * the helpers read as `app.Settings.ServerAddress`, next to app-wide static name and logo values.
 */
package mobile.techglobal.trackpro.configuration;

public class Settings {
public static String AppName="GPS Sample Track";
public static String AppLogo="thien_phuong_app";
public boolean Subscribe;
    public String Password;
    public String ServerAddress;
    public String Username;
    public String ApiArea= "ApiV1";
    public Settings(String serverAddress, String userName, String password, boolean subscribe)
    {
        ServerAddress = serverAddress;
        Username = userName;
        Password = password ;
        Subscribe = subscribe;
    }
}
