/*
 * Vehicle state values; Any is declared first, at ordinal 0.
 */
package mobile.techglobal.trackpro.models;

public enum VehicleStates{
    Any, EngineOn, EngineOff, Moving, Staying, NoSignal
}
