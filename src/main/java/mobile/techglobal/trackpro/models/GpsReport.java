package mobile.techglobal.trackpro.models;

import java.util.Date;

/**
 * One position message; several fields are meaningful only for certain tracker models.
 */
public class GpsReport {
    public long Id;
    public String Uin;
    public String DriverId;
    /**
     * Separate from GpsTime; DataItemViewModel shifts only GpsTime by 7 hours.
     */
    public Date Time;

    public int Signal;//1: Moving, 0: Power OFF (disconnected, then ignition will be 0), 2: Static, 3: GPS data checked,  4: GPS data unchecked
    public double Lat;
    public double Lng;
    public int Ignition;

    public int AirCondition;//For Ta-5300 start fuel basic level

    public int ContinuousDrivingDuration;
    /**
     * Float here, while VehicleInfo reports speed as int.
     */
    public float Speed;
    public float Ori;
    public String ExtraInfo;
    public int NumberOfDrivingOver4Hours;
    /**
     * Doubles here, unlike the float level and int charge in FuelChartData.
     */
    public double FuelLevel;
    public double FuelCharge;
    public int FuelType;     //0:otherwise, 1: Oil sensor, 2: Fuel Sensor, 3: OBD, 4: MEMS Tech
    public int DrivingDuration;
    public int OverSpeed;
    public String Content;

    /**
     * Must be non-null before DataItemViewModel.updateGpsReport receives this report.
     */
    public Date GpsTime;
    public String Address;
    public int Cmd;         //For jimi, this is used to update gps time
    public String Comment;

    //Only for DTViet Tracker
    public int Power;       //0: Connector power cut, 1: Normal (Battery power)
    public int Door;        //0: Close, 1: Open
    
    //Only for JIMI Tracker
    public int Engine;      //0: Koop, 1: Engine
    public double Ad0;      //Chiều dài hành trình thực tế (đơn vị là km, đây là tổng hành trình vào thời điểm ấy)
    public double Ad1;      //Chiều dài hành trình thực tế (2 chữ số sau dấu chấm, đây là tổng hành trình vào thời điểm ấy)
    public int Unload;
    public int TriggerBy;
    public Date HandleTime;

    //VT-621
    public int HandleState;
    public String HandleBy;
    public String HandleSteps;
    public int NumberOfOverSpeed;
    public int NumberOfOpenCloseDoor;
    public int RestrictedArea; //1: Không; 2: Yes
}
