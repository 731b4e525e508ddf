/*
 * User account record with gu_ prefixed fields for identity, contact, password, mail server
 * settings, state, parent and ownership, time zone, admin level, device quota and dates.
 */
package mobile.techglobal.trackpro.models;

public class User {
    public long gu_id;
    public String gu_userid;
    public String gu_fullname;
    public String gu_company;
    public String gu_notification_config;
    public String gu_phone;
    public String gu_address;
    public String gu_password;
    public String gu_mail_host;
    public String gu_mail_username;
    public String gu_mail_password;
    public String gu_mail_host_port;
    /**
     * The mail port is kept as a string and the enabled flag as an int.
     */
    public int gu_mail_enabled;
    public String gu_guarantee_phone;
    public String gu_note;
    public String gu_last_change;
    public String gu_sale;
    public String gu_expire_date;
    public int gu_state;
    public String gu_parent;
    public long gu_belong;
    public int gu_timezone;
    public int gu_admin;
    public int gu_maxdevices;
    public String gu_gprs;
    public String gu_begin_date;
}
