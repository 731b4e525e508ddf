/*
 * Device record covering identity, vehicle details, SIM and connection data, service dates,
 * configuration strings and time zone.
 */
package mobile.techglobal.trackpro.models;

/**
 * Device record; most fields use the gp_ prefix, gu_id uses gu_, and isExpire and speedLimitId
 * have none.
 */
public class Product {
    /**
     * Shares the name gu_id with the id field of User.
     */
    public long gu_id;
    public boolean isExpire = false;
    public long gp_id;
    public String gp_uin;
    public String gp_code;
    public String gp_name;
    public String gp_namesale;
    public String gp_province_code;
    public String gp_vehicle_type_code;
    public String gp_chair;
    public int gp_chairs_number;
    public String gp_model;
    public String gp_icon;
    public String gp_car_type; //Used for 210, 100, 300
    public int gp_sim_type;
    public String gp_device_local;
    public String gp_vin_number;
    public String gp_phone;
    public int gp_channels;
    public int gp_gprs;
    /**
     * Service begin and end dates are kept as raw strings, not Date values.
     */
    public String gp_begindate;
    public String gp_enddate;
    public String gp_last_msg;
    public String gp_note;
    public String gp_belong;
    public String gp_master;
    public String gp_desc;
    public String gp_sensor;
    public String gp_load;
    public String gp_created_date;
    public String gp_signal_note;
    public String gp_server_ip;
    public String gp_extra_info;
    public String gp_force_transfer_data; //MV-720
    public String gp_anti_thief_config;
    public String gp_input_limit;
    public String gp_output_limit;
    /**
     * Boxed, so unlike the int fields it can be null when unset.
     */
    public Integer gp_allow_stream;
    public int gp_timezone_hour; //8
    public int gp_timezone_min; //00:00
    public String gp_camera;
    public int speedLimitId;
}
